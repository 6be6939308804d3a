/*
 * Reads tracks from a Bluetooth locator over an RFCOMM socket and saves them to a local SQLite
 * database. Connect checks that location is on, shows pairing instructions, then scans for a
 * device whose name starts with one of four prefixes. The first match is paired with a fixed PIN
 * by a pairing receiver and connected on ThreadConnectBTdevice, which starts ThreadConnected and
 * sends "list". ThreadConnected reads lines ending in CR LF and routes them by the shared state
 * field, which is set by the last command sent. On each "OK" line it acts on the UI thread: it
 * fills the track list, stores points and requests the next queued track, or sends the next queued
 * delete. A one-shot 60 second timer restores the connect screen if no link is up.
 */
package radio_service.ru;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ReadActivity extends AppCompatActivity {
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Written by checkLocationServiceEnabled and read right after it in clickBtnConnect; it keeps
     * its previous value if the provider check throws.
     */
    public static boolean geolocationEnabled;

    /**
     * Reset to the same value in onCreate, which applies this locale to the base context before
     * the layout is inflated.
     */
    public static String lang = "en-US";
    Locale locale;
    SharedPreferences sharedPreferences;

    Button buttonDownload, buttonDelete, buttonUpdate;
    TextView tvDevice;
    ProgressBar progressBar;
    ListView listTracks;
    public ArrayList<String> listT;
    BluetoothAdapter bluetoothAdapter;

    private Timer mTimer;
    private MyTimerTask mMyTimerTask;

    private UUID myUUID;
    public CustomAdapterTracks adapterTracks;
    ThreadConnectBTdevice myThreadConnectBTdevice;
    ThreadConnected myThreadConnected;
    /**
     * Values for state; the initial 0 means no command is pending, and lines that arrive then
     * match no case and are dropped.
     */
    public final int STATE_LIST = 1;
    public final int STATE_DOWNLOAD_TRACK = 2;
    public final int STATE_DELETE_TRACK = 3;
    private int state = 0;
    /**
     * Collects decoded bytes from ThreadConnected until a CR LF arrives; only that thread appends
     * to it or clears it.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Empty until discovery picks a device; while it is empty, the discovery receiver keeps
     * scanning and accepts the next matching name. The timer task empties it again on failure.
     */
    String deviceName = "";
    String deviceAddress = "";
    ArrayList<Integer> arraySelectIndex = new ArrayList<>();
    /**
     * The selection queue: track numbers parsed from the checked rows in list order, kept index
     * for index with arraySelectString; download and delete both use index 0 for each command and
     * then remove it.
     */
    ArrayList<Integer> arraySelectNumber = new ArrayList<>();
    ArrayList<String> arraySelectString = new ArrayList<>();
    /**
     * Row id from the last InsertToList, stored as id_list on every point line of the track being
     * downloaded.
     */
    long id;
    boolean finishReadTrack = false;
    /**
     * Entered by the pairing receiver for the chosen device; the connect dialog shows the same
     * code to the user.
     */
    String BLE_PIN = "5106";
    DatabaseHelper mDBHelper;
    SQLiteDatabase mDb;
    private LocationManager locationManager;

    /**
     * Registered at system high priority on each Connect click that finds an adapter, so it can
     * answer the pairing request for the chosen locator.
     */
    private BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the locator being connected gets the fixed PIN and bonding, without asking
                // the user; the connect dialog shows this same code.
                if (bluetoothDevice == null || !bluetoothDevice.getAddress().equals(deviceAddress)) {
                    return;
                }
                bluetoothDevice.setPin(BLE_PIN.getBytes());
                Log.e(ContentValues.TAG, "Auto-entering pin");
                bluetoothDevice.createBond();
                Log.e(ContentValues.TAG, "pin entered and request sent...");
            }
        }
    };
    /**
     * Returns the number after "track" in a list line, or -1 for any other line. At least three
     * space-separated words are needed, so "track 7 abc" gives 7 while "track 7" gives -1. A
     * non-numeric second word makes Integer.parseInt throw NumberFormatException.
     */
    public static int parserNumberTrek(String s){
        if (s.startsWith("track")) {
            String[] parts = s.split(" ");
            if (parts.length > 2) {
                return Integer.parseInt(parts[1]);
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stores the defaults from root_preferences only the first time, because readAgain is
        // false.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        // init lang
        lang = "en-US";
        // The locale is fixed to en-US on every create, whatever the device setting. It is applied
        // before setContentView so the layout uses those strings.
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);

        setContentView(R.layout.read_activity); // Создание activity
        setTitle(getString(R.string.name_activityRead));
        progressBar = findViewById(R.id.progressBar);

        buttonDownload = findViewById(R.id.buttonDownload);

        buttonDelete = findViewById(R.id.buttonDelete);
        buttonUpdate = findViewById(R.id.buttonUbdate);

        tvDevice = findViewById(R.id.textViewDevice);
        listTracks = findViewById(R.id.listTracks);
        listT = new ArrayList<>();
        // listT is passed as the backing list, and the list handler in ThreadConnected later sorts
        // listT directly before notifying the adapter.
        adapterTracks = new CustomAdapterTracks(this, android.R.layout.simple_list_item_multiple_choice, listT);
        listTracks.setAdapter(adapterTracks);

        listTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long rowId) {

                // Both queues are rebuilt from all checked positions on every click, in ascending
                // position order, so requests follow the order shown on screen. A row that isn't a
                // track line gets -1.
                SparseBooleanArray checked = ((ListView) parent)
                        .getCheckedItemPositions();
                arraySelectNumber.clear();
                arraySelectString.clear();
                for (int i = 0; i < checked.size(); i++) {
                    // Item position in adapter
                    if (checked.valueAt(i)) {
                        arraySelectNumber.add(parserNumberTrek((String) listTracks.getItemAtPosition(checked.keyAt(i))));
                        arraySelectString.add((String) listTracks.getItemAtPosition(checked.keyAt(i)));
                    }
                }
            }
        });

        // Инициализация переменной для работы с БД
        mDBHelper = new DatabaseHelper(this);
        // An IOException while updating the database is turned into an Error, which stops the app
        // at start-up.
        try {
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }

        try {
            mDb = mDBHelper.getWritableDatabase();
        } catch (SQLException mSQLException) {
            throw mSQLException;
        }

        // The fixed service UUID used to create the RFCOMM socket in ThreadConnectBTdevice.
        myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_track, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // обработка нажатий на пункты меню
        switch (item.getItemId()) {
            // Checks every row and fills both queues in list order, the same result as clicking
            // each row.
            case R.id.ItemSelectAll:
                arraySelectNumber.clear();
                arraySelectString.clear();
                for (int i = 0; i < listTracks.getCount(); i++) {
                    listTracks.setItemChecked(i, true);
                    arraySelectNumber.add(parserNumberTrek((String)listTracks.getItemAtPosition(i)));
                    arraySelectString.add((String)listTracks.getItemAtPosition(i));
                }
                return true;
            // Unchecks every row and empties both queues, so download and delete then return
            // without doing anything.
            case R.id.ItemCancelAll:
                arraySelectNumber.clear();
                arraySelectString.clear();
                for (int i = 0; i < listTracks.getCount(); i++) {
                    listTracks.setItemChecked(i, false);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends the list command and then sets the state, so the reply lines are collected into
     * stringsTrek until the OK line. myThreadConnected must already exist.
     */
    private void GetList() {
        byte[] msgBuffer = "list\r\n".getBytes();
        myThreadConnected.write(msgBuffer);
        state = STATE_LIST;
    }
    public void clickBtnGetList(View v) {
        // Clearing the rows and choices first keeps a refresh from adding the same tracks twice
        // and leaves no stale checked positions.
        adapterTracks.clear();
        listTracks.clearChoices();
        GetList();
    }

    /**
     * Adds one row to the list table for the head of the queue, so it must run before index 0 is
     * removed. A name starting with PT or PM adds the matching label to the stored string; any
     * other name adds only a trailing space. The track number goes into both datetime and points.
     * Returns the new row id, or -1 if the insert fails.
     */
    private long InsertToList(String deviceName) {
        String str = "";
        if (deviceName.startsWith("PT")) {
            str = getString(R.string.pt);
        } else if (deviceName.startsWith("PM")) {
            str = getString(R.string.pm);
        }
        ContentValues values = new ContentValues();
        values.put("number", 1);
        values.put("datetime", arraySelectNumber.get(0));
        values.put("points", arraySelectNumber.get(0));
        values.put("string", arraySelectString.get(0) + " " + str);
        return mDb.insert("list", null, values);
    }

    /**
     * Splits a point line on '$'. For "a$b$c", meas is b and navigation is c. For "a$b", the
     * missing third part is caught and navigation is empty. A line with no '$' is not stored and
     * -2 is returned.
     */
    private long InsertToPoint(long id, String strings) {
        String[] parts = strings.split("\\$");
        long add = -2;
        ContentValues values = new ContentValues();
        if (parts.length > 1) {
            values.put("id_list", id);
            values.put("meas", parts[1]);
            try {
                values.put("navigation", parts[2]);
            } catch (Exception ex) {
                values.put("navigation", "");
            }
            add = mDb.insert("point", null, values);
        }
        return add;
    }

    /**
     * Returns early when nothing is selected. Only the first track is requested here;
     * ThreadConnected asks for each next one after the OK that ends the previous track.
     */
    public void clickBtnDownloadTrack(View v) {
        if (arraySelectNumber == null) {
            return;
        }
        if (arraySelectNumber.size() < 1) {
            return;
        }
        // The state is set before the request is written so the reply lines go to stringsPoint.
        state = STATE_DOWNLOAD_TRACK;
        progressBar.setVisibility(View.VISIBLE);
        // The buttons stay disabled until the queue is empty, when ThreadConnected enables them
        // again.
        buttonDownload.setEnabled(false);
        buttonDelete.setEnabled(false);
        buttonUpdate.setEnabled(false);
        // Commands are text ending in CR LF, the same terminator the reader uses to split reply
        // lines.
        byte[] msgBuffer = ("track " + Integer.toString(arraySelectNumber.get(0)) + "\r\n").getBytes();
        myThreadConnected.write(msgBuffer);
        id = InsertToList(deviceName);
        arraySelectNumber.remove(0);
        arraySelectString.remove(0);
    }

    /**
     * Asks for confirmation first. On yes, the selected rows leave the list at once and the first
     * delete command is sent; ThreadConnected sends each remaining one after the device answers
     * OK. On no, nothing changes and the selection stays.
     */
    public void clickBtnDeleteTrack(View v) {
        if (arraySelectNumber == null) {
            return;
        }
        if (arraySelectNumber.size() < 1) {
            return;
        }
        String msg = getString(R.string.msg_delete);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setMessage(msg)
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        state = STATE_DELETE_TRACK;

                        // Rows are removed by their text, so every selected row leaves the list
                        // before the first command is sent.
                        for (int i = 0; i < arraySelectString.size(); i++) {
                            adapterTracks.remove(arraySelectString.get(i));
                        }
                        listTracks.clearChoices();
                        byte[] msgBuffer = ("delete " + Integer.toString(arraySelectNumber.get(0)) + "\r\n").getBytes();
                        myThreadConnected.write(msgBuffer);
                        arraySelectNumber.remove(0);
                        arraySelectString.remove(0);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void clickBtnJumpDB(View v) {
        openActivityDataBase();
    }

    private void openActivityDataBase() {
        Intent intent = new Intent(this.getBaseContext(), DataBaseActivity.class);
        startActivity(intent);
    }

    /**
     * Without a Bluetooth adapter the activity closes. When Bluetooth is off, it asks to turn it
     * on but carries on without waiting for the answer.
     */
    public void clickBtnConnect(View v) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            finish();
            return;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        // регистрация приёмника BLE для автоматического ввода pin
        IntentFilter pairingFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        pairingFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(broadCastReceiver, pairingFilter);
        // Shows the enable-location dialog if GPS is off. The instructions appear only when GPS is
        // on, so with GPS off the user has to click Connect again after enabling it.
        checkLocationServiceEnabled();
        if(geolocationEnabled) {
            String msg = "<p>On the locator, enter the Menu, select \"GPS\", and then select \"PC connection\".</p>" +
                    "<p>Input the <b>confirmation code 5106</b> on your smartphone</p>";
            Spanned textMsg =  Html.fromHtml(msg);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)
                    .setMessage(textMsg)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Discovery, its receiver and the 60 second timer all start only on
                            // Next; onDestroy treats a non-null mTimer as proof that this receiver
                            // was registered.
                            findViewById(R.id.buttonDB).setVisibility(View.GONE);
                            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                            registerReceiver(receiver, filter);
                            bluetoothAdapter.startDiscovery();
                            tvDevice.setText(getText(R.string.connecting_blue)); // сообщение в текстовое поле
                            tvDevice.setVisibility(View.VISIBLE);
                            findViewById(R.id.buttonConnect).setVisibility(View.GONE);

                            mTimer = new Timer();
                            mMyTimerTask = new MyTimerTask();
                            // One-shot: MyTimerTask runs once after 60000 ms on the Timer's thread
                            // and posts its checks to the UI thread.
                            mTimer.schedule(mMyTimerTask, 60000);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    /**
     * Reads the GPS provider state into geolocationEnabled and returns true when the
     * enable-location dialog was shown.
     */
    private boolean checkLocationServiceEnabled() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        try {
            geolocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception localException) {
        }

        // Checking GPS is enabled
        return buildAlertMessageNoLocationService(geolocationEnabled);
    }
    /**
     * Returns false with no dialog when gps is true. Otherwise it shows a non-cancelable dialog
     * whose positive button opens the system location settings, and returns true.
     */
    private boolean buildAlertMessageNoLocationService(boolean gps) {

        final String message;
        if (!gps) {
            message = getResources().getString(R.string.gps_on);
        } else {
            return false;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setMessage(message)
                .setPositiveButton(getString(R.string.gps_enable),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, final int id) {
                                startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface d, final int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
        return true;
    }
    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String curStr = device.getName();
                if (curStr == null) return;
                String address = device.getAddress();
                try {
                    if (curStr.startsWith("PT-") | curStr.startsWith("PM-") | curStr.startsWith("PTM-") | curStr.startsWith("LKO-")) {
                        // Only the first match is taken; later matches are ignored while
                        // deviceName is set.
                        if (deviceName.length() < 1) {
                            deviceName = curStr;
                            deviceAddress = address;
                            // Discovery is cancelled before the socket connects.
                            bluetoothAdapter.cancelDiscovery();
                            myThreadConnectBTdevice = new ThreadConnectBTdevice(device);
                            myThreadConnectBTdevice.start();  // Запускаем поток для подключения Bluetooth
                        }
                    }
                } catch (Exception ex) {
                    Toast toast = Toast.makeText(ReadActivity.this,
                            ex.getMessage(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Discovery is started again on both start and finish events, so scanning keeps
                // going until a matching device is found; once one is, a finish ends the scan.
                bluetoothAdapter.startDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && deviceName.length() < 1) {
                bluetoothAdapter.startDiscovery();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer and the discovery receiver both come from the Next click, and the pairing
        // receiver from every Connect click that found an adapter.
        if (mTimer != null) {
            mTimer.cancel();
            unregisterReceiver(receiver);
            bluetoothAdapter.cancelDiscovery();
        }
        if (bluetoothAdapter != null) {
            unregisterReceiver(broadCastReceiver);
        }
        if (myThreadConnectBTdevice != null) {
            myThreadConnectBTdevice.cancel();
        }
        mDBHelper.close();

    }

    /**
     * Calls the hidden removeBond method through reflection; any failure is only logged.
     */
    private void unpairDevice(BluetoothDevice device) {

        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(ContentValues.TAG, e.getMessage());
        }
    }

    /**
     * Opens the RFCOMM socket off the UI thread. On success it starts ThreadConnected, shows the
     * track buttons and sends the list command.
     */
    public class ThreadConnectBTdevice extends Thread { // Поток для коннекта с Bluetooth
        private BluetoothSocket bluetoothSocket = null;
        public boolean isStart;
        /**
         * If creating the socket throws, the stack trace is printed and bluetoothSocket stays
         * null.
         */
        private ThreadConnectBTdevice(BluetoothDevice device) {
            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice.
                bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() { // Это тело потока
            boolean success = false;
            try {
                // connect blocks until the link is up or fails. On failure the socket is closed
                // and nothing else happens here, so the timer task later reports the failure
                // because myThreadConnected is still null.
                bluetoothSocket.connect();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
                try {
                    bluetoothSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (success) {  // If a connection was accepted
                myThreadConnected = new ThreadConnected(bluetoothSocket);
                myThreadConnected.start(); // Запускаем потом приёма и передачи данных
                isStart = true;

                runOnUiThread(new Runnable() { // Вывод сообщения об этом в UI Thread

                    @Override
                    public void run() {
                        tvDevice.setText(getString(R.string.connecting_true));
                        Button btn = findViewById(R.id.buttonDownload);
                        btn.setVisibility(View.VISIBLE);
                        btn = findViewById(R.id.buttonDelete);
                        btn.setVisibility(View.VISIBLE);
                        btn = findViewById(R.id.buttonUbdate);
                        btn.setVisibility(View.VISIBLE);
                        findViewById(R.id.buttonConnect).setVisibility(View.GONE);
                        findViewById(R.id.buttonDB).setVisibility(View.GONE);
                        tvDevice.setVisibility(View.VISIBLE);

                        adapterTracks.clear();
                        listTracks.clearChoices();
                    }
                });
                // ждём, пока поток приёма данных сообщит о соединении
                for (int i = 0; i < 10000; i++) {
                    if (myThreadConnected.isConnect) {
                        GetList();
                        break;
                    }
                }
            }
        }

        /**
         * Closes the socket only after a successful start and only while it is connected. isStart
         * is then cleared, so later calls do nothing.
         */
        private void cancel() { // Закрыть сокет
            try {
                if (isStart) {
                    if (bluetoothSocket.isConnected()) {
                        bluetoothSocket.close();
                    }
                    isStart = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fires once, 60 seconds after the scan starts. It shows the failure dialog and brings the
     * connect button back if no data thread exists or it has lost its connection; the next scan
     * may then choose a locator again.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (myThreadConnected == null) {
                        String msg = getString(R.string.connect_fail);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReadActivity.this);
                        builder.setCancelable(false).setMessage(msg)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        findViewById(R.id.buttonConnect).setVisibility(View.VISIBLE);
                        findViewById(R.id.buttonDB).setVisibility(View.VISIBLE);
                        tvDevice.setVisibility(View.GONE);
                        deviceName = "";
                    } else if(!myThreadConnected.isConnect){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReadActivity.this);
                        builder.setCancelable(false)
                                .setMessage(R.string.connect_fail)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        findViewById(R.id.buttonConnect).setVisibility(View.VISIBLE);
                        findViewById(R.id.buttonDB).setVisibility(View.VISIBLE);
                        tvDevice.setVisibility(View.GONE);
                        deviceName = "";
                    }
                }
            });
        }
    }
    /**
     * Reads the socket one byte at a time into the shared sb and cuts complete lines at CR LF. It
     * stores each line under the current state and posts a UI handler that acts on OK lines. write
     * sends commands on the caller's thread.
     */
    public class ThreadConnected extends Thread {    // Поток - приём и отправка данных
        private String sbprint;
        /**
         * Lines of the current list reply, including the final OK line; cleared once that line is
         * handled.
         */
        ArrayList<String> stringsTrek = new ArrayList<>();
        /**
         * Point lines of the current track reply, OK line included; delete replies also land here
         * and are only cleared.
         */
        ArrayList<String> stringsPoint = new ArrayList<>();
        private InputStream connectedInputStream;
        private OutputStream connectedOutputStream;
        public boolean isConnect;

        /**
         * If getting the streams throws, they stay null. isConnect starts true here, before run
         * has read anything.
         */
        private ThreadConnected(BluetoothSocket socket) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            connectedInputStream = in;
            connectedOutputStream = out;
            isConnect = true;
        }
        @Override
        public void run() { // Приём данных
            while (true) {
                try {
                    byte[] buffer = new byte[1];
                    if (isInterrupted()) {
                        throw new InterruptedException();
                    }
                    int length = connectedInputStream.read(buffer, 0, 1);
                    // Reads one byte at a time, so each read adds at most one character; -1 means
                    // the device closed the link, which ends the loop as a read failure does.
                    if (length < 0) {
                        throw new IOException("end of stream");
                    }
                    String tmp = new String(buffer, 0, length);
                    sb.append(tmp);
                    // ждем конца строки
                    int end = sb.indexOf("\r\n");
                    if (end == 0) {
                        // An empty line is dropped, so it doesn't stay at the head of the buffer.
                        sb.delete(0, sb.length());
                    } else if (end > 0) {
                        sbprint = sb.substring(0, end);
                        sb.delete(0, sb.length());
                        // State is read when a line arrives, so a line that comes in after a new
                        // command is sent counts toward the new command.
                        switch (state) {
                            case STATE_LIST:
                                stringsTrek.add(sbprint);
                                break;
                            case STATE_DOWNLOAD_TRACK:
                                stringsPoint.add(sbprint);
                                break;
                            case STATE_DELETE_TRACK:
                                stringsPoint.add(sbprint);
                                break;
                        }
                        // The UI runnable checks its own copy of the line, since sbprint may
                        // already hold the next line when it runs.
                        final String line = sbprint;
                        runOnUiThread(new Runnable()
                        { // Вывод данных
                            @Override
                            public void run() {
                                switch (state) {
                                    case STATE_LIST:
                                        if (line.startsWith("OK")) {
                                            // The last entry is the OK line itself, so it is
                                            // skipped. For "track 1 x", "track 2 y", "OK" the size
                                            // is 3, and indices 0 and 1 are added.
                                            for (int i = 0; i < stringsTrek.size() - 1; i++) {
                                                adapterTracks.add(stringsTrek.get(i));
                                            }
                                            // Sorts listT as plain strings, so "track 10 x" comes
                                            // before "track 2 y".
                                            Collections.sort(listT);
                                            adapterTracks.notifyDataSetChanged();
                                            stringsTrek.clear();
                                        }
                                        break;
                                    case STATE_DOWNLOAD_TRACK:
                                        if (line.startsWith("OK")) {
                                            sbprint = "";
                                            // As in the list case, the final OK line is not stored
                                            // as a point. Every other line goes through
                                            // InsertToPoint under the current list row id.
                                            for (int i = 0; i < stringsPoint.size() - 1; i++) {
                                                InsertToPoint(id, stringsPoint.get(i));
                                            }
                                            stringsPoint.clear();
                                            // For the next track in the queue, it sends the
                                            // request, opens a new list row and then drops the
                                            // queue head, in the same order as
                                            // clickBtnDownloadTrack.
                                            if (arraySelectNumber.size() > 0) {
                                                byte[] msgBuffer = ("track " + Integer.toString(arraySelectNumber.get(0)) + "\r\n").getBytes();
                                                myThreadConnected.write(msgBuffer);
                                                id = InsertToList(deviceName);
                                                arraySelectNumber.remove(0);
                                                arraySelectString.remove(0);
                                            } else {
                                                // The queue is done: the screen is usable again and
                                                // the database screen shows the new tracks.
                                                progressBar.setVisibility(View.GONE);
                                                buttonDownload.setEnabled(true);
                                                buttonDelete.setEnabled(true);
                                                buttonUpdate.setEnabled(true);
                                                openActivityDataBase();
                                            }
                                        }
                                        break;
                                    case STATE_DELETE_TRACK:
                                        if (line.startsWith("OK")) {
                                            sbprint = "";
                                            stringsPoint.clear();
                                            // Sends the next queued delete. When the queue is
                                            // empty the chain stops, and the state stays
                                            // STATE_DELETE_TRACK.
                                            if (arraySelectNumber.size() > 0) {
                                                byte[] msgBuffer = ("delete " + Integer.toString(arraySelectNumber.get(0)) + "\r\n").getBytes();
                                                myThreadConnected.write(msgBuffer);
                                                arraySelectNumber.remove(0);
                                                arraySelectString.remove(0);
                                            }
                                        }
                                        break;
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // A read error or end of stream closes the socket through the connect thread,
                    // shows the disconnected text and ends this thread. isConnect becomes false on
                    // the UI thread, which is the flag the timer task checks.
                    myThreadConnectBTdevice.cancel(); // Закрываем Bluetooth соединение
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            tvDevice.setText(getText(R.string.disconnecting_blue)); // сообщение в текстовое поле
                            isConnect = false;
                        }
                    });
                    return;
                } catch (InterruptedException e) {
                    isConnect = false;
                    e.printStackTrace();
                }
            }
        }
        /**
         * Writes on the calling thread, which is the UI thread or the connect thread. An
         * IOException is only printed, so the caller can't tell that a send failed.
         */
        private void write(byte[] buffer) {
            try {
                connectedOutputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
