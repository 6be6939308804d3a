package radio_service.ru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Receives GPS fixes while the write screen is open and publishes the latest one in the static
 * fields below. WriteActivity's timer shows a fix when isUpdate is set and then clears the flag;
 * BluetoothConnectionService sends every new location object on to the locator.
 */
public class TrackService extends Service {
    private static final String TAG = "TrackService";
    private static final String ACTION_STOP = "ACTION_STOP_FOREGROUND_SERVICE";
    private static final String CHANNEL_ID = "gps_logger";
    private static final int NOTIFICATION_ID = 1;

    /** The latest fix; a new Location object for every fix. */
    public static volatile Location location;
    /** Set on every fix, cleared by WriteActivity once it has shown the fix. */
    public static volatile boolean isUpdate;

    private LocationManager locationManager;

    // All four methods are implemented: before API 30 they have no default bodies.
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            // location is written before isUpdate, so a reader that sees the flag also sees this
            // fix.
            location = newLocation;
            isUpdate = true;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, the stop request too, goes to the foreground first: WriteActivity sends the
        // stop action with startForegroundService, and a service started that way must call
        // startForeground before it stops, or the system kills the app.
        startForeground(NOTIFICATION_ID, buildNotification());
        // A null intent counts as a start request.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            removeUpdates();
            // REMOVE takes the notification down together with the foreground state.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // "ACTION_START_FOREGROUND_SERVICE", or a plain startService below Android O.
        // Asking again with the same listener only replaces the earlier request.
        try {
            // Zero time and distance: every GPS fix is delivered. Callbacks run on the main
            // looper, so the calling thread needs no looper of its own.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission, or no GPS provider: the service runs without fixes.
            Log.e(TAG, "GPS updates not available: " + e.getMessage());
        }
        // After the process is killed, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopService below Android O comes here without the stop action.
        removeUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void removeUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    private Notification buildNotification() {
        // Channels exist only from Android O. Creating an existing channel again does not make a
        // second one, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "GPS logger",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // PRIORITY_LOW covers devices below O, where the channel importance does not apply.
        // Ongoing keeps the user from swiping the notification away.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("GPS logger")
                .setContentText("Receiving GPS position for the locator")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }
}
