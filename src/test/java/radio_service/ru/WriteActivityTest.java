/*
 * Drives WriteActivity under Robolectric through the GPS check, TrackService start and stop, the
 * satellites and map display, the Bluetooth listen, pair and connect cycle with the locator, and
 * the RMC line sent over that link. Fixes and the open link live in static fields of WriteActivity
 * and TrackService, so each test clears them before and after. The link and the activity's timer
 * work on their own threads, so results are polled with waitFor and readLine rather than read at
 * once.
 */
package radio_service.ru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** WriteActivity as GPS logger for the locator, with TrackService and BluetoothConnectionService. */
@RunWith(RobolectricTestRunner.class)
public class WriteActivityTest {
    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // Statics are cleared before each test too, in case an earlier test left a link or a fix
        // behind.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Location permission is granted in every test, so only the GPS provider switch differs
        // between them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        resetStatics();
    }

    private static void resetStatics() {
        // The link is closed before the field is cleared, so its socket does not stay open into
        // the next test.
        if (WriteActivity.mBluetoothConnection != null) WriteActivity.mBluetoothConnection.close();
        WriteActivity.mBluetoothConnection = null;
        WriteActivity.handler = null;
        WriteActivity.geolocationEnabled = false;
        TrackService.location = null;
        TrackService.isUpdate = false;
    }

    @Test
    public void gpsFixReachesScreenAndLocatorUntilLinkDrops() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() runs create, start and resume, so onStart has already asked for the service.
        ActivityController<WriteActivity> controller = Robolectric.buildActivity(WriteActivity.class).setup();
        WriteActivity activity = controller.get();
        TextView tvConnect = activity.findViewById(R.id.textViewConnect);
        TextView tvSputnik = activity.findViewById(R.id.textViewSputnik);
        View btnConnect = activity.findViewById(R.id.buttonConnect);
        Spinner spinner = activity.findViewById(R.id.spinerTypeMapWrite);
        // Until the first fix, the map and its type spinner stay hidden and the satellites line
        // shows the search text.
        assertEquals(View.GONE, activity.findViewById(R.id.map).getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(activity.getString(R.string.findSputnik), tvSputnik.getText().toString());

        // onStart asked for the tracker as a foreground service: run it.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(TrackService.class.getName(), start.getComponent().getClassName());
        // The service is built from the exact intent the activity started, with start id 1; the
        // stop intent later uses id 2.
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, start).create().startCommand(0, 1);
        assertNotNull("TrackService in the foreground", shadowOf(service.get()).getLastForegroundNotification());

        // First GPS fix: satellites count, map (centred on the fix) and its type spinner.
        shadowOf(locationManager).simulateLocation(fix(56.8625, 53.25, 7));
        // Idling the main looper delivers the simulated fix to the service's listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("TrackService publishes the fix", TrackService.location);
        // The activity's timer thread clears isUpdate once it has taken the fix; the idle after it
        // lets the main looper apply the screen changes.
        waitFor(() -> !TrackService.isUpdate);
        shadowOf(Looper.getMainLooper()).idle();
        // The count 7 comes from the satellites extra that fix() sets.
        assertEquals(activity.getString(R.string.sputnik) + " 7", tvSputnik.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        GoogleMap map = map(activity);
        assertEquals(56.8625, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(53.25, map.getCameraPosition().target.longitude, 1e-9);
        // Spinner position 1 must give the normal map type.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // Connect: the phone is made discoverable and the instructions dialog comes up; Ok listens.
        btnConnect.performClick();
        // Clicking Connect first starts the system request to make the phone discoverable, for 300
        // seconds.
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // Ok on the instructions dialog makes the activity listen; after the idle the static
        // connection exists, the status reads connecting and the button is hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothConnectionService connection = WriteActivity.mBluetoothConnection;
        assertNotNull(connection);
        assertEquals(activity.getString(R.string.connecting), tvConnect.getText().toString());
        assertEquals(View.GONE, btnConnect.getVisibility());

        // The locator pairs (PIN answered) and connects.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Headset");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("only a locator gets the PIN", shadowOf(other).getPin());
        BluetoothDevice locator = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A device named PT-1234 is answered; setCreatedBond(true) lets the shadow bond succeed,
        // so the state reaches BOND_BONDED.
        shadowOf(locator).setName("PT-1234");
        shadowOf(locator).setCreatedBond(true);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, locator));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("5106".getBytes(), shadowOf(locator).getPin());
        assertEquals(BluetoothDevice.BOND_BONDED, locator.getBondState());
        // deviceConnected completes the connection's pending accept and returns the socket it
        // gets; its output sink shows what the app writes, and its input feeder stands for the
        // locator's side.
        BluetoothSocket locatorSocket = shadowOf(connection.serverSocket).deviceConnected(locator);
        // isConnect is set on the connection's own thread, so it is polled.
        waitFor(() -> connection.isConnect);
        // The status text reaches the screen through the main looper, so each poll idles it first.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return activity.getString(R.string.connect).contentEquals(tvConnect.getText());
        });
        assertEquals(View.GONE, btnConnect.getVisibility());

        // A new fix reaches the locator as one RMC sentence.
        shadowOf(locationManager).simulateLocation(fix(-33.5, -70.25, 9));
        shadowOf(Looper.getMainLooper()).idle();
        String line = readLine(shadowOf(locatorSocket).getOutputStreamSink());
        // From fix(-33.5, -70.25): 33 degrees plus 0.5 × 60 = 30 minutes gives 3330.000,S, and 70
        // degrees plus 0.25 × 60 = 15 gives 7015.000,W; 102030 is the fix time in hhmmss.
        assertTrue(line, line.startsWith("$GPRMC,102030,A,3330.000,S,7015.000,W,"));
        // The date field is the ddmmyy form of the same fix time.
        assertTrue(line, line.contains(",170524,"));
        int star = line.indexOf('*');
        // The sentence must end with '*' and exactly two more characters.
        assertEquals(line, star + 3, line.length());
        int sum = 0;
        // The checksum is the XOR of every character between '$' and '*', printed as two uppercase
        // hex digits.
        for (int i = 1; i < star; i++) sum ^= line.charAt(i);
        assertEquals(line, String.format("%02X", sum), line.substring(star + 1));

        // The locator closes its side: the screen offers Connect again.
        shadowOf(locatorSocket).getInputStreamFeeder().close();
        waitFor(() -> !connection.isConnect);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, btnConnect.getVisibility());
        assertEquals(activity.getString(R.string.disconnect), tvConnect.getText().toString());
        assertNull(WriteActivity.mBluetoothConnection);

        // Leaving the screen stops the tracker.
        controller.pause().stop().destroy();
        // Destroying the activity sends the tracker a start intent that carries the stop action.
        Intent stop = shadowOf(app).getNextStartedService();
        assertNotNull(stop);
        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", stop.getAction());
        // Delivering that intent with start id 2 must make the service stop itself and remove its
        // location listeners.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /** A fix before onMapReady waits for the map; stop cancels the timer; destroy closes a waiting link. */
    @Test
    public void earlyFixStopAndDestroyWhileWaiting() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only create() runs, so no service is started; the test plays the service by setting the
        // statics and running the timer task itself.
        ActivityController<WriteActivity> controller = Robolectric.buildActivity(WriteActivity.class).create();
        WriteActivity activity = controller.get();
        TrackService.location = fix(56.8625, 53.25, 7);
        TrackService.isUpdate = true;
        activity.new UpdateTimeTask().run();
        // The first run sees the fix before onMapReady; this idle delivers the map.
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is raised again so the second run, with the map ready, moves the camera to the
        // fix.
        TrackService.isUpdate = true;
        activity.new UpdateTimeTask().run();
        assertEquals(56.8625, map(activity).getCameraPosition().target.latitude, 1e-9);

        controller.start().resume();
        // start and resume create this timer; it is kept so the test can check it after stop.
        Timer timer = activity.timer;
        activity.findViewById(R.id.buttonConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No device connects, so the link is left waiting in accept.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothConnectionService connection = WriteActivity.mBluetoothConnection;
        controller.pause().stop();
        // java.util.Timer throws IllegalStateException on schedule once it is cancelled, so this
        // shows that stop cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
        controller.destroy();
        // The shadow server socket's private closed flag is read by reflection to show that
        // destroy closed the waiting link.
        assertTrue((boolean) ReflectionHelpers.getField(shadowOf(connection.serverSocket), "closed"));
    }

    @Test
    public void gpsOffAsksToTurnOnLocationAndStartsNoTracker() {
        // With GPS off, the activity must start no tracker and must ask the user to turn location
        // on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        // The satellites line holds a single space instead of the search text.
        assertEquals(" ", ((TextView) activity.findViewById(R.id.textViewSputnik)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gps_on), shadowOf(dialog).getMessage().toString());
        // Ok opens the system location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Builds a GPS fix at a fixed time with the satellite count in the satellites extra, so the
     * sentence's time and date and the shown count are known in advance.
     */
    private static Location fix(double lat, double lon, int satellites) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(1715941230000L); // 2024-05-17 10:20:30 UTC
        location.setAccuracy(5f);
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        location.setExtras(extras);
        return location;
    }

    private static GoogleMap map(WriteActivity activity) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        // getMapAsync hands over the map through the main looper, so the looper is idled before
        // the reference is read.
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with timed out after 5 seconds, for conditions that change
        // on other threads.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** One "\r\n"-terminated line from the locator's side, waiting at most 5 s. */
    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        long deadline = System.currentTimeMillis() + 5000;
        while (!line.toString().endsWith("\r\n")) {
            // Reads only what is already available, so a missing line fails at the deadline
            // instead of blocking in read.
            if (in.available() > 0) {
                // Each byte is taken as one char, which holds for the single-byte characters of an
                // RMC line.
                line.append((char) in.read());
            } else {
                assertTrue("no line from the logger: " + line, System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
        }
        // The trailing CR LF is cut off before returning.
        return line.substring(0, line.length() - 2);
    }
}
