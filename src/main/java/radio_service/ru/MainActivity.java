package radio_service.ru;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The launcher: one button each for reading tracks from the locator, the GPS logger and the
 * database. The navigator, the GPS logger and Bluetooth discovery need the location permission,
 * so it is asked for here.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_PERMISSION_ACCESS_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only fine location is checked, and coarse is asked for along with it. The answer is not
        // awaited, so the buttons work whether or not it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION_ACCESS_LOCATION);
        }
    }

    public void clickBtnRead(View v) {
        startActivity(new Intent(this, ReadActivity.class));
    }

    public void clickBtnWrite(View v) {
        startActivity(new Intent(this, WriteActivity.class));
    }

    public void clickBtnDataBase(View v) {
        startActivity(new Intent(this, DataBaseActivity.class));
    }
}
