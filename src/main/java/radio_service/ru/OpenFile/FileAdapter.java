/*
 * Binds FileInfo entries to RecyclerView rows that show a name, a file or folder icon, a
 * modification time and a checkbox, and lets the user browse folders inside the same list.
 * Selection is kept in two places: the checked array, indexed by adapter position, and each
 * FileInfo's own flag. Tapping a folder row sets OpenFileActivity.currentDir, refills the list in
 * place with that folder's subfolders and .track files, resizes checked and then notifies the
 * OnFolderClickListener.
 */
package radio_service.ru.OpenFile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import radio_service.ru.R;

public class FileAdapter extends RecyclerView.Adapter<FileHolder> implements Filterable, View.OnClickListener {

    // -- (начало свойств)
    Context context;
    private List<FileInfo> fileList;
    /**
     * Both list fields start as the same list object the caller passed in, so clearing or adding
     * through either one changes that one shared list.
     */
    private List<FileInfo> fileListFiltered;
    /**
     * Holds one flag per adapter position and must be at least as long as fileListFiltered, which
     * is why it is reallocated whenever the list is refilled.
     */
    boolean[] checked;
    private OnFolderClickListener onFolderClickListener;

    // -- (конец свойств)
    public FileAdapter(Context context, List<FileInfo> fileList, OnFolderClickListener onFolderClickListener) {
        this.context = context;
        this.fileList = fileList;
        this.fileListFiltered = fileList;
        this.checked = new boolean[fileList.size()];
        this.onFolderClickListener = onFolderClickListener;
    }




    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item, parent, false);
        return new FileHolder(itemView);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        FileInfo obj = fileListFiltered.get(position);
        holder.mFileName.setText(obj.getName());
        // Holders are reused, so the checkbox state is set from checked on every bind rather than
        // left over from an earlier row.
        holder.mCheck.setChecked(checked[position]);
        holder.mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has already flipped itself by the time this runs, so only the array
                // and the FileInfo flag are toggled here.
                checked[position] = !checked[position];
                obj.setChecked(checked[position]);
            }
        });
        File file = new File(obj.getPath());
        if (file.isFile()) {
            holder.mImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
        } else
            holder.mImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_folder_24));
        // узнаем дату изменения файла
        Long date = file.lastModified();
        Date dateC = new Date(date);
        // The pattern prints, for example, 15.03.24 08:30:15; a missing file has lastModified 0,
        // which prints as the epoch start in the device time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        String date_change = formatter.format(dateC);
        // вывод даты изменения
        holder.mFileDate.setText(date_change);
        // It is reset to visible first because a recycled holder may have been hidden for a
        // folder; INVISIBLE still keeps the checkbox's space.
        holder.mCheck.setVisibility(View.VISIBLE);
        if(file.isDirectory()) holder.mCheck.setVisibility(View.INVISIBLE);
        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(new File(obj.getPath()).isDirectory()) {
                    OpenFileActivity.currentDir = new File(obj.getPath());
                    // Clearing fileList also empties fileListFiltered because they are the same
                    // object; the new entries are added back through fileListFiltered.
                    fileList.clear();
                    fileListFiltered.clear();
                    // listFiles() returns null for an unreadable folder, which is then shown empty.
                    File[] files = OpenFileActivity.currentDir.listFiles();
                    if (files == null) files = new File[0];
                    for (int i = 0; i < files.length; i++) {
                        FileInfo obj = new FileInfo(files[i].getPath());
                        String name = obj.getName();
                        // Anything that is not a plain file stays; files stay only when the name
                        // ends in .track, so 'a.track' is kept and 'a.txt' is skipped.
                        if (files[i].isFile() && !name.endsWith(".track")) {
                            continue;
                        }
                        fileListFiltered.add(obj);
                    }
                    notifyDataSetChanged();
                    // The array is reallocated so its length matches the new count with all rows
                    // unchecked; notifyDataSetChanged only schedules the rebind, which then reads
                    // this new array.
                    checked = new boolean[fileListFiltered.size()];
                    // Here obj is the tapped folder again, because the per-file variable from the
                    // loop is out of scope.
                    onFolderClickListener.onFolderClick(obj);
                } else {
                    // The array is toggled while the checkbox and FileInfo are set to the
                    // checkbox's opposite state, so all three stay in step only if the array and
                    // checkbox agreed before the tap.
                    checked[position] = !checked[position];
                    if (holder.mCheck.isChecked()) {
                        holder.mCheck.setChecked(false);
                        obj.setChecked(false);
                    } else {
                        holder.mCheck.setChecked(true);
                        obj.setChecked(true);
                    }
                }
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    public void selectAll(){
        for (int i = 0; i < this.fileListFiltered.size(); i++) {
            checked[i] = true;
            fileListFiltered.get(i).setChecked(true);
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void deselectAll(){
        for (int i = 0; i < this.fileListFiltered.size(); i++) {
            checked[i] = false;
            fileListFiltered.get(i).setChecked(false);
        }
        notifyDataSetChanged();
    }

    public boolean[] getChecked() {
        return checked;
    }

    public boolean getCheckedItem(int position) {
        return checked[position];
    }

    /**
     * Discards every selection flag; callers use it after refilling the list so the array length
     * matches the new item count.
     */
    public void setCheckedSize(int size) {
        this.checked = new boolean[size];
    }

    @Override
    public int getItemCount() {
        return fileListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public void onClick(View v) {

    }

    public interface OnFolderClickListener {
        void onFolderClick(FileInfo folder);
    }
}
