/*
 * Shows a screen that records a track while linking to a locator over Bluetooth. When GPS is on,
 * onStart launches TrackService and a one-second timer. The timer polls TrackService's static
 * update flag and location, shows the satellite count, reveals the map and spinner at the first
 * fix, and mirrors the Bluetooth link state. The connect button makes the phone discoverable and
 * explains the pairing steps. Confirming then starts a BluetoothConnectionService and registers a
 * receiver that answers pairing requests with the fixed PIN. The static handler, on message 1,
 * marks the link as lost and closes and clears the shared static connection.
 */
package radio_service.ru;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jjoe64.graphview.GraphView;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class WriteActivity  extends AppCompatActivity implements OnMapReadyCallback {
    BluetoothAdapter bluetoothAdapter;
    /**
     * PIN that broadCastReceiver sets on a locator during pairing; it has to match the
     * confirmation code quoted in the connect dialog text.
     */
    String BLE_PIN   = "5106";
    private static final int REQUEST_CODE_PERMISSION_ACCESS_LOCATION = 2;
    private static final int REQUEST_ENABLE_BT = 1;
    private LocationManager locationManager;
    /**
     * Written by checkLocationServiceEnabled on every onStart. Being static, it keeps its previous
     * value across activity instances if isProviderEnabled throws.
     */
    public static boolean geolocationEnabled;
    /**
     * Last fix copied from TrackService.location by the timer task on the timer thread, then read
     * by the UI runnable it posts.
     */
    Location location;
    Timer timer;
    GraphView graph;
    /**
     * Reset in onCreate and set once the camera has been moved to the first fix, so the
     * recentering happens at most once per activity.
     */
    boolean firstLocation = false;

    private GoogleMap mMap;

    private Spinner spinerTypeMap;
    ArrayAdapter<CharSequence> adapterTypeMap;

    /**
     * Shared by the handler, the timer task and the lifecycle methods. Null means no connection
     * attempt is active, and the timer then shows the connect button again.
     */
    static BluetoothConnectionService mBluetoothConnection;
    // Set once the pairing receiver is registered, so onDestroy can unregister it.
    private boolean pairingReceiverRegistered;
    private Button btnConnect;
    private TextView tvConnect,  tvSputnik;

    /**
     * Replaced on every onCreate. Only message code 1 is acted on; any other what value is
     * ignored.
     */
    public static Handler   handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.name_activityWrite));
        firstLocation= false;
        // A Handler made without a looper binds to the creating thread's looper, here the main
        // thread, so the runOnUiThread inside runs straight away.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvConnect.setText(R.string.disconnect);
                            tvConnect.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisconnect));
                            btnConnect.setVisibility(View.VISIBLE);

                            if (mBluetoothConnection != null) {
                                mBluetoothConnection.close();
                                mBluetoothConnection = null;
                            }
                            Log.d("BT", "Соединение разорвано " +0);
                        }
                    });
                }
            }
        };
                // The layout must be set before the map fragment lookup and every findViewById
                // below.
                setContentView(R.layout.write_activity);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        bluetoothAdapter =BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity finishes and returns before any view is bound.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not supported on this hardware platform",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Setup does not wait for the user's answer to the enable request; it continues at once.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later, so mMap stays null until then and the spinner listener and
        // timer task check for that.
        mapFragment.getMapAsync(this);

        tvConnect = findViewById(R.id.textViewConnect);
        tvConnect.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisconnect));
        tvSputnik = findViewById(R.id.textViewSputnik);
        btnConnect = findViewById(R.id.buttonConnect);
        graph = findViewById(R.id.graph_write);

        spinerTypeMap = findViewById(R.id.spinerTypeMapWrite);
        adapterTypeMap = ArrayAdapter.createFromResource(this, R.array.arrayTypeMap, R.layout.spinner);
        adapterTypeMap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinerTypeMap.setAdapter(adapterTypeMap);
        spinerTypeMap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of R.array.arrayTypeMap: 0 is terrain, 1 is normal.
                // mMap is null until onMapReady, which sets terrain; a fix can show the spinner
                // before that.
                if (mMap == null) {
                    return;
                }
                switch (position) {
                    case 0:
                        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    case 1:
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Both stay hidden until the timer task handles the first fix.
        findViewById(R.id.map).setVisibility(View.GONE);
        spinerTypeMap.setVisibility(View.GONE);

        // Kept on for the life of the screen; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The return value, true when the dialog was shown, is not used; only the
        // geolocationEnabled flag it sets decides what starts.
        checkLocationServiceEnabled();
        if(geolocationEnabled){
            // On Android 8 and later the service is started as a foreground service with a start
            // action string; earlier versions use a plain startService.
            if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(new Intent(this, TrackService.class).setAction("ACTION_START_FOREGROUND_SERVICE"));
            }else {
                startService(new Intent(this, TrackService.class));
            }
            // A new Timer is made on every start with GPS on; onStop cancels it.
            timer = new Timer();
            // Delay 0 and period 1000 ms: the task runs at once and then every second on the
            // Timer's own background thread.
            timer.schedule(new UpdateTimeTask(), 0, 1000);
            tvSputnik.setText(getString(R.string.findSputnik));
        }else{
            tvSputnik.setText(" ");
        }
    }
    /**
     * Asks LocationManager whether the GPS provider is on and, if it is not, passes the settings
     * prompt text on to be shown. Returns true exactly when a dialog was shown.
     */
    private boolean checkLocationServiceEnabled(){
        String messageGeolocationDisabled= null;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            geolocationEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        if (!geolocationEnabled)
            messageGeolocationDisabled = getResources().getString(R.string.gps_on);
        return buildAlertMessageNoLocationService(messageGeolocationDisabled);
    }
    /**
     * A null message means GPS is on: nothing is shown and false is returned. Otherwise a
     * non-cancelable dialog appears, so only its buttons close it. The positive button opens the
     * location source settings and the negative one just dismisses.
     */
    private boolean buildAlertMessageNoLocationService(String message){
        if(message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false).setMessage(message)
                    .setPositiveButton(getString(R.string.gps_enable),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }})
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return false;
    }
    /**
     * removeBond is looked up and invoked through reflection because it is not part of the public
     * BluetoothDevice API; any failure is only logged.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("ContentValues", e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("ContentValues", "onStop");
        // The timer is null if GPS was off at every start. A cancelled Timer cannot be
        // rescheduled, which is why onStart builds a new one each time.
        if (timer != null) {
            timer.cancel();
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ContentValues", "onDestroy");
        // The timer only exists when GPS was enabled in onStart
        if (timer != null) {
            timer.cancel();
        }
        if(mBluetoothConnection != null) {
            // Closed whether connected or still waiting for the locator; the static reference is
            // cleared below.
            mBluetoothConnection.close();
        }
        if (pairingReceiverRegistered) {
            unregisterReceiver(broadCastReceiver);
        }
        // On Android 8 and later the stop is sent as an action through startForegroundService
        // rather than through stopService.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(new Intent(this, TrackService.class).setAction("ACTION_STOP_FOREGROUND_SERVICE"));
        }else {
            stopService(new Intent(this, TrackService.class));
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clearing the static reference means the next instance of this screen starts with no
        // connection and shows the connect button.
        mBluetoothConnection =null;
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        // Fixed starting center at zoom 14, used until the first fix moves the camera to the
        // device's position.
        LatLng myPlace = new LatLng(56.861621, 53.213489);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(myPlace)  // Sets the center of the map
                .zoom(14.0f)                // Sets the zoom
              .build();                   // Creates a CameraPosition from the builder
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Without either location permission the my-location layer stays off, though the map type
        // and camera above are still applied.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }


    /**
     * Runs on the Timer thread, reads TrackService's static fields, and hands all view changes to
     * the UI thread through runOnUiThread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // isUpdate marks a fix not yet shown. It is cleared after the runnable is posted, so
            // each fix is handled once per tick.
            if(TrackService.isUpdate){
                location = TrackService.location;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The satellite count comes from the "satellites" int extra carried by the
                        // fix.
                        tvSputnik.setText(getText(R.string.sputnik) + " " + location.getExtras().getInt("satellites"));
                        // Only the first fix after onMapReady recenters the camera, so later fixes
                        // leave the user's pan and zoom alone.
                        if(firstLocation== false && mMap != null){
                            firstLocation = true;
                            mMap.moveCamera(CameraUpdateFactory.newLatLng( new LatLng(location.getLatitude(),location.getLongitude())));
                        }
                        findViewById(R.id.map).setVisibility(View.VISIBLE);
                        spinerTypeMap.setVisibility(View.VISIBLE);

                        // When connected, the button hides and the status turns to connected.
                        // While the service is still connecting nothing changes here, so the
                        // "connecting" text set by the dialog stays. When there is no service, the
                        // button comes back.
                        if(mBluetoothConnection!= null) {
                            if (mBluetoothConnection.isConnect) {
                                btnConnect.setVisibility(View.GONE);
                                tvConnect.setText(R.string.connect);
                                tvConnect.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorConnect));
                            }
                        }else{
                            btnConnect.setVisibility(View.VISIBLE);
                            tvConnect.setVisibility(View.VISIBLE);
                            Log.d("BT", "Соединение разорвано " +  1);
                        }

                    }
                });
                TrackService.isUpdate= false;
            }else{
                // Without a new fix only the connected state is refreshed, so the status can still
                // switch to connected between fixes.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(mBluetoothConnection != null) {
                            if (mBluetoothConnection.isConnect) {
                                btnConnect.setVisibility(View.GONE);
                                tvConnect.setText(R.string.connect);
                                tvConnect.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorConnect));
                            }
                        }
                    }
                });
            }
        }
    }
    /**
     * Requests discoverability for 300 seconds, then shows the pairing steps. Only pressing Ok
     * starts the connection service and the pairing receiver.
     */
    public void clickBtnConnect(View v) {
        Intent discoverableIntent = new  Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivity(discoverableIntent);
        Spanned messageConnect =  Html.fromHtml("<p>Attention! Ensure that  \"Manual input\" is selected in \"PIN code\" menu item of locator Menu and that the code is 5106.</p>" +
                "<p>During first pairing, enter locator Menu→\"GPS\"→\"GPS Connection\"→\"Search for GPS logger\" and select your device.\n"+
                "<p>Input the <b>confirmation code 5106</b> on your smartphone\n</p>");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setMessage(messageConnect)
                .setPositiveButton( "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Each Ok builds a new service and replaces the static reference,
                                // so the handler and timer always see the latest attempt.
                                mBluetoothConnection = new  BluetoothConnectionService(WriteActivity.this);
                                mBluetoothConnection.start();
                                tvConnect.setText(R.string.connecting);
                                tvConnect.setTextColor(Color.BLACK);
                                btnConnect.setVisibility(View.GONE);
                                // A high priority asks for this receiver to get the pairing
                                // broadcast before others registered for the same action.
                                IntentFilter filter =  new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
                                filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                                // The flag stops a second Ok from registering the same receiver
                                // twice, and it tells onDestroy whether there is anything to
                                // unregister.
                                if (!pairingReceiverRegistered) {
                                    registerReceiver(broadCastReceiver, filter);
                                    pairingReceiverRegistered = true;
                                }
                            }});
        AlertDialog alert =  builder.create();
        alert.show();
    }
    /**
     * Receiver registered the first time the connect dialog is confirmed. It answers the system
     * pairing broadcast of a locator by setting the fixed PIN and bonding, so the user does not
     * have to type it.
     */
    private BroadcastReceiver broadCastReceiver  =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already matches only this action; the check keeps the receiver from
            // acting on anything else.
            if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only a locator, named as ReadActivity finds it, gets the fixed PIN.
                String name = device == null ? null : device.getName();
                if (name == null || !(name.startsWith("PT-") || name.startsWith("PM-") || name.startsWith("PTM-") || name.startsWith("LKO-"))) {
                    return;
                }
                // The PIN is set from the bytes of BLE_PIN before createBond, so the bond request
                // carries it without the user typing it.
                device.setPin(BLE_PIN.getBytes());
                Log.e("ContentValues", "Auto-entering pin");
                device.createBond();
                Log.e("ContentValues", "pin entered and request sent...");
            }
        }
    };
}
