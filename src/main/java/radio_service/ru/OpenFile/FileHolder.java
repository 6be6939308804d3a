package radio_service.ru.OpenFile;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import radio_service.ru.R;

/**
 * Holds the views of one row from R.layout.recycler_view_item so binding does not look them up
 * again.
 */
public class FileHolder extends RecyclerView.ViewHolder{

    //имя файла или папки
    public TextView mFileName;
    //значок файла или папки
    public ImageView mImage;
    //карта файла или папки
    public CardView cv;
    //галочка файла
    public CheckBox mCheck;
    //дата изменения файла
    public TextView mFileDate;

    public FileHolder(View v) {
        super(v);
        // Each ID must exist in the row layout, or the field stays null and binding fails.
        cv = v.findViewById(R.id.cardView);
        mFileName = v.findViewById(R.id.textViewFile);
        mImage = v.findViewById(R.id.imageViewFile);
        mCheck = v.findViewById(R.id.checkBoxFile);
        mFileDate = v.findViewById(R.id.textViewFileDate);

    }


}
