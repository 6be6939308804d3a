/*
 * Drives the Read screen from the Connect button through discovery, automatic pairing, the RFCOMM
 * connection and the line protocol with a locator. The locator's side is played through the
 * shadowed socket: bytes written to feeder reach the app's reader thread, and whatever the app
 * sends is drained from sink into written. A test reaches a connected screen with connectAndNext
 * and then attach, after which the app has sent "list". send then delivers locator lines one at a
 * time and runs the UI work each line posts. tearDown stops the activity's timer and reader thread
 * so that no background work outlives a test.
 */
package radio_service.ru;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/** The Read screen against a locator played by ShadowBluetoothSocket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadActivityTest.UuidRecordingDevice.class)
public class ReadActivityTest {
    /**
     * The service UUID the app must request when it opens the RFCOMM socket.
     */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Each point is an RSPT1 record followed directly by a GPRMC record, each led by "$".
     * Splitting on "$" gives an empty first part, then the stored meas text, then the stored
     * navigation text.
     */
    private static final String POINT1 = "$RSPT1,,1,2,3,33,0,50,20,10,,1.5,0.3,,,+,45,3,8*5A"
            + "$GPRMC,083015,A,5530.5000,N,03730.0000,E,,,150324,,*6A";
    private static final String POINT2 = "$RSPT1,,4,5,6,33,0,50,20,10,,1.5,0.3,,,+,45,3,8*5B"
            + "$GPRMC,083016,A,5530.5100,N,03730.0100,E,,,150324,,*6B";

    /** Records the UUID the app asks an RFCOMM socket for; with refuse set, its connect fails. */
    @Implements(BluetoothDevice.class)
    public static class UuidRecordingDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp resets both fields
         * before each test.
         */
        static UUID uuid;
        static boolean refuse;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID u) throws IOException {
            uuid = u;
            if (!refuse) return super.createRfcommSocketToServiceRecord(u);
            // Returns a socket that is already closed, so the app's connect on it fails, as the
            // timeout test needs.
            BluetoothSocket closed = Shadow.newInstanceOf(BluetoothSocket.class);
            closed.close();
            return closed;
        }
    }

    private ReadActivity activity;
    private BluetoothAdapter adapter;
    private LocationManager locationManager;
    private BluetoothDevice device;
    private OutputStream feeder;
    private InputStream sink;
    /**
     * Reading the sink consumes its bytes, so everything read is kept here and compared as one
     * growing transcript.
     */
    private final StringBuilder written = new StringBuilder();

    @Before
    public void setUp() {
        UuidRecordingDevice.uuid = null;
        UuidRecordingDevice.refuse = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The screen is built with Bluetooth reported as on.
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(ReadActivity.class).setup().get();
        locationManager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        // The timer is a private field, reached by reflection and cancelled so its task cannot
        // fire after the test.
        Timer timer = ReflectionHelpers.getField(activity, "mTimer");
        if (timer != null) timer.cancel();
        if (activity.myThreadConnected != null) {
            activity.myThreadConnected.interrupt(); // blocked pipe read -> InterruptedIOException -> ends
            // A bounded wait, so a reader thread that does not stop cannot hang the suite.
            activity.myThreadConnected.join(10000);
        }
        // Runs whatever the stopping threads posted to the main looper.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        View v = activity.findViewById(id);
        // A hidden or disabled button fails here instead of being clicked anyway.
        assertEquals(View.VISIBLE, v.getVisibility());
        assertTrue(v.isEnabled());
        v.performClick();
        idle();
    }

    private static AlertDialog latestDialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private void found(String name, String address) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        // Delivers the discovery result the way the system does, as an ACTION_FOUND broadcast that
        // carries the device.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        idle();
    }

    /** Connect -> instructions dialog -> Next: discovery runs, the Connect button is gone. */
    private void connectAndNext() {
        // With GPS on, the app goes straight to the instructions dialog; with it off, the app asks
        // to turn location on, as the first test shows.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(R.id.buttonConnect);
        AlertDialog d = latestDialog();
        // The instructions must give the PIN 5106, the same PIN the app later answers pairing
        // with.
        assertTrue(message(d), message(d).contains("5106"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonConnect).getVisibility());
    }

    /** The locator is found and connected; returns once "list" has been asked for. */
    private void connect(String name) throws Exception {
        connectAndNext();
        attach(name);
    }

    private void attach(String name) throws Exception {
        found(name, "00:11:22:33:44:55");
        // The connect thread exists only once a device with a locator name has been found.
        assertNotNull("no connect thread for " + name, activity.myThreadConnectBTdevice);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The socket is taken from the connect thread's private field; its feeder and sink are the
        // two ends of the simulated link.
        BluetoothSocket socket = ReflectionHelpers.getField(activity.myThreadConnectBTdevice, "bluetoothSocket");
        ShadowBluetoothSocket shadow = shadowOf(socket);
        feeder = shadow.getInputStreamFeeder();
        sink = shadow.getOutputStreamSink();
        // Once the connect thread has finished, the link is up and the reader thread takes over;
        // idle then runs the UI updates that thread posted.
        activity.myThreadConnectBTdevice.join(10000);
        assertFalse(activity.myThreadConnectBTdevice.isAlive());
        idle();
        // The first thing the app sends after connecting is the list request.
        awaitWritten("list\r\n");
    }

    private String written() throws IOException {
        while (sink.available() > 0) written.append((char) sink.read());
        return written.toString();
    }

    private void awaitWritten(String expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!written().equals(expected)) {
            // After 10 s, fails with both transcripts shown; until then the app's writer thread
            // gets time to catch up.
            if (System.currentTimeMillis() > end) assertEquals(expected, written());
            Thread.sleep(5);
        }
    }

    /** The locator sends each line; the reader posts one UI runnable per line, which is run. */
    private void send(String... lines) throws Exception {
        for (String line : lines) {
            // The main looper must be idle before the line goes out, so the wait below sees only
            // work caused by this line.
            idle();
            feeder.write((line + "\r\n").getBytes());
            feeder.flush();
            long end = System.currentTimeMillis() + 10000;
            // Waits until the reader thread posts its runnable for the line, then runs it; a line
            // that posts nothing fails after 10 s.
            while (shadowOf(Looper.getMainLooper()).isIdle()) {
                if (System.currentTimeMillis() > end) fail("the app did not take the line " + line);
                Thread.sleep(2);
            }
            idle();
        }
    }

    private List<String> shownTracks() {
        ListView list = activity.findViewById(R.id.listTracks);
        List<String> out = new ArrayList<>();
        // The adapter's items are the track lines exactly as the locator sent them.
        for (int i = 0; i < list.getCount(); i++) out.add((String) list.getItemAtPosition(i));
        return out;
    }

    private void connectWithList() throws Exception {
        connect("PT-1234");
        // The lines are sent out of order and shown sorted: "track 21 second", then "track 13
        // first", appear as 13 then 21.
        send("track 21 second", "track 13 first", "OK");
        assertEquals(Arrays.asList("track 13 first", "track 21 second"), shownTracks());
    }

    private void clickItem(int position) {
        ListView list = activity.findViewById(R.id.listTracks);
        // An item click checks the track, which marks it for download or delete.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private void menu(int itemId) {
        // A fresh menu each time, inflated by the activity itself before the item is selected.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
    }

    private void assertBusy(boolean busy) {
        // Busy means the progress bar shows and the three action buttons are disabled; not busy
        // means the reverse.
        assertEquals(busy ? View.VISIBLE : View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        for (int id : new int[] {R.id.buttonDownload, R.id.buttonDelete, R.id.buttonUbdate}) {
            assertEquals(!busy, activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void connectWithLocationOffAsksToTurnItOn() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.buttonConnect);
        AlertDialog d = latestDialog();
        // No discovery starts while location is off, and the dialog's positive button opens the
        // location settings.
        assertEquals(activity.getString(R.string.gps_on), message(d));
        assertFalse(adapter.isDiscovering());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void connectFindsLocatorPairsAndAsksForList() throws Exception {
        connectAndNext();
        found("Headset", "00:11:22:33:44:66");
        // A device whose name is not a locator's starts no connect thread.
        assertNull("a device with another name must be ignored", activity.myThreadConnectBTdevice);

        attach("LKO-7");
        // The socket was requested with the serial UUID above.
        assertEquals(SERIAL, UuidRecordingDevice.uuid);
        assertFalse(adapter.isDiscovering());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewDevice).getVisibility());
        for (int id : new int[] {R.id.buttonDownload, R.id.buttonDelete, R.id.buttonUbdate}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        ReadActivity.ThreadConnectBTdevice first = activity.myThreadConnectBTdevice;
        found("PM-99", "00:11:22:33:44:77");
        // Once a locator is chosen, any further locator that is found is ignored, so the same
        // thread object must remain.
        assertSame("a second locator must be ignored", first, activity.myThreadConnectBTdevice);
        // A finished discovery must not restart the scan.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertFalse("the scan ends once the locator is chosen", adapter.isDiscovering());

        // Only the chosen locator's pairing request gets the PIN.
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:77");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        idle();
        // A pairing request from any other device is left unanswered.
        assertNull(shadowOf(other).getPin());

        // The pairing request is answered with PIN 5106 and bonding, without the user.
        shadowOf(device).setCreatedBond(true);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertArrayEquals("5106".getBytes(), shadowOf(device).getPin());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }

    @Test
    public void locatorClosingTheLinkShowsDisconnected() throws Exception {
        connect("PT-1234");
        // Closing the feeder ends the app's input stream; the reader thread then stops and the
        // status text reports the link as lost.
        feeder.close();
        activity.myThreadConnected.join(10000);
        idle();
        assertEquals(activity.getString(R.string.disconnecting_blue),
                ((android.widget.TextView) activity.findViewById(R.id.textViewDevice)).getText().toString());
    }

    @Test
    public void noConnectionIn60sShowsFailureAndConnectWorksAgain() throws Exception {
        connectAndNext();
        UuidRecordingDevice.refuse = true;
        found("PT-1234", "00:11:22:33:44:55");
        activity.myThreadConnectBTdevice.join(10000);
        // Runs the 60 s timeout task at once instead of waiting for the timer.
        activity.new MyTimerTask().run();
        idle();
        AlertDialog d = latestDialog();
        assertEquals(activity.getString(R.string.connect_fail), message(d));
        // After the failure the screen is back at its start: Connect and the database button are
        // shown and the device status is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonDB).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewDevice).getVisibility());

        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UuidRecordingDevice.refuse = false;
        // With the refusal lifted, a second connect reaches the list request again.
        connect("PT-1234");
    }

    @Test
    public void listFillsSortedAndUpdateAsksAgain() throws Exception {
        connectWithList();
        click(R.id.buttonUbdate);
        // Update clears the shown list at once and asks for it again, which adds a second "list"
        // line.
        assertTrue(shownTracks().isEmpty());
        awaitWritten("list\r\nlist\r\n");
        send("track 5 new", "track 4 newer", "OK");
        // The new answer replaces the old one and is sorted again: 4 before 5.
        assertEquals(Arrays.asList("track 4 newer", "track 5 new"), shownTracks());
    }

    @Test
    public void downloadStoresTracksAndOpensDatabaseOnceAtTheEnd() throws Exception {
        connectWithList();
        // Both tracks are checked. Download asks for them one at a time, lowest number first, and
        // sends each request only after the previous track's OK.
        clickItem(0);
        clickItem(1);
        click(R.id.buttonDownload);
        awaitWritten("list\r\ntrack 13\r\n");
        assertBusy(true);

        // The first track's only point and its OK end that track; only then is "track 21" sent.
        send(POINT1, "OK");
        awaitWritten("list\r\ntrack 13\r\ntrack 21\r\n");
        // No database screen in the middle of the queue.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertBusy(true);

        send(POINT2, "OK");
        // The database screen opens after the last track in the queue, and the screen leaves the
        // busy state.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(DataBaseActivity.class.getName(), started.getComponent().getClassName());
        assertNull("the database screen is opened once", shadowOf(activity).getNextStartedActivity());
        assertBusy(false);
        // No further command follows the queue.
        assertEquals("list\r\ntrack 13\r\ntrack 21\r\n", written());

        SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
        // Stored track names are the list line with the pt string appended after a space.
        String pt = " " + activity.getString(R.string.pt);
        String[][] expected = {{"track 13 first" + pt, POINT1}, {"track 21 second" + pt, POINT2}};
        Cursor list = db.rawQuery("SELECT id, string FROM list ORDER BY id", null);
        assertEquals(2, list.getCount());
        for (String[] track : expected) {
            assertTrue(list.moveToNext());
            assertEquals(track[0], list.getString(1));
            Cursor points = db.rawQuery("SELECT meas, navigation FROM point WHERE id_list = ?",
                    new String[] {list.getString(0)});
            assertTrue(points.moveToFirst());
            assertEquals(1, points.getCount());
            // Each stored point splits as described at POINT1: parts[1] is meas and parts[2] is
            // navigation, both without the "$".
            String[] parts = track[1].split("\\$");
            assertEquals(parts[1], points.getString(0));
            assertEquals(parts[2], points.getString(1));
            points.close();
        }
        list.close();
        db.close();

        // The database screen shows the downloaded tracks.
        DataBaseActivity dbScreen = Robolectric.buildActivity(DataBaseActivity.class, started).setup().get();
        ListView shown = dbScreen.findViewById(R.id.listDBTracks);
        assertEquals(2, shown.getCount());
        assertTrue(String.valueOf(shown.getItemAtPosition(0)).startsWith("track 13 first" + pt));
    }

    @Test
    public void selectAllAndCancelAllFromTheMenu() throws Exception {
        connectWithList();
        menu(R.id.ItemSelectAll);
        ListView list = activity.findViewById(R.id.listTracks);
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        menu(R.id.ItemCancelAll);
        // Cancel all unchecks every item, so the download that follows sends nothing and never
        // turns busy.
        assertEquals(0, list.getCheckedItemCount());
        click(R.id.buttonDownload);
        assertBusy(false);
        assertEquals("nothing selected, nothing asked", "list\r\n", written());

        // With only the second track checked, download asks for track 21 alone.
        clickItem(1);
        click(R.id.buttonDownload);
        awaitWritten("list\r\ntrack 21\r\n");
    }

    @Test
    public void deleteOnTheLocatorAfterConfirmation() throws Exception {
        connectWithList();
        menu(R.id.ItemSelectAll);
        click(R.id.buttonDelete);
        AlertDialog d = latestDialog();
        assertEquals(activity.getString(R.string.msg_delete), message(d));
        // The negative button is No, and nothing is sent.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("No sends nothing", "list\r\n", written());

        click(R.id.buttonDelete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After Yes the app sends one delete per checked track, waits for OK between them, and
        // clears the shown list right away.
        awaitWritten("list\r\ndelete 13\r\n");
        assertTrue(shownTracks().isEmpty());
        send("OK");
        awaitWritten("list\r\ndelete 13\r\ndelete 21\r\n");
        send("OK");
        // Gives the app time to send anything more, then checks that the second OK ended the
        // deletes.
        Thread.sleep(50);
        assertEquals("list\r\ndelete 13\r\ndelete 21\r\n", written());
    }

    @Test
    public void databaseButtonOpensDatabaseScreen() {
        // The database button works without any connection.
        click(R.id.buttonDB);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataBaseActivity.class.getName(), started.getComponent().getClassName());
    }
}
