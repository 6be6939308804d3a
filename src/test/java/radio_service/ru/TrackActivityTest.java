/*
 * Tests the track screen against rows written straight into the database, in the shape
 * ReadActivity stores. Each test builds tracks with track, meas and rmc, then opens the screen for
 * their list ids with open, which also captures the GoogleMap from the map fragment. It then
 * checks markers, polylines, the camera, graph series, dialogs, menu items and database rows.
 * Marker colours are compared by icon hue and graph values by each series' points, and spinner
 * choices get a short idle to take effect. The navigator tests feed GPS fixes and sensor events
 * through the location and sensor manager shadows.
 */
package radio_service.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackActivityTest {
    /**
     * Marker icon hues: red for a plain point, green for a point carrying the "!1" mark, azure for
     * the selected point.
     */
    private static final float RED = 0f, GREEN = 120f, AZURE = 210f;
    private final Application app = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    private TrackActivity activity;
    private ActivityController<TrackActivity> controller;
    private GoogleMap map;

    @Before
    public void setUp() {
        // Static state survives between tests, so marker visibility is set back to shown before
        // each test.
        TrackActivity.visibleMarker = true;
        db = new DatabaseHelper(app).getWritableDatabase();
    }

    // An RSPT1 point: max = peak level (meas1), sensor = meas3, sign = cable phase.
    private static String meas(String metka, int max, int sensor, String sign) {
        // metka goes in the second field; the test of a marked point puts "!1" there.
        return "RSPT1," + metka + ",1,2,3,33,0," + max + ",20," + sensor + ",,1.5,0.3,,," + sign + ",45,3,8*5A";
    }

    /**
     * lat and lon use the NMEA degrees-and-minutes form: "5530.6000" is 55 degrees plus 30.6/60 of
     * a degree, that is 55.51.
     */
    private static String rmc(String lat, String lon, String date) {
        return "GPRMC,083015,A," + lat + ",N," + lon + ",E,,," + date + ",,*6A";
    }

    // As ReadActivity stores a downloaded track: one list row (number 1) and its point rows.
    private int track(String name, String... measNav) {
        ContentValues v = new ContentValues();
        v.put("number", 1);
        v.put("datetime", 3);
        v.put("points", 3);
        v.put("string", name);
        long id = db.insert("list", null, v);
        // measNav alternates meas and navigation texts, two entries per point, in recorded order.
        for (int i = 0; i < measNav.length; i += 2) {
            ContentValues p = new ContentValues();
            p.put("id_list", id);
            p.put("meas", measNav[i]);
            p.put("navigation", measNav[i + 1]);
            db.insert("point", null, p);
        }
        return (int) id;
    }

    // As DataBaseActivity.btn_open starts the screen.
    private void open(Integer... ids) {
        // The ids travel as an Integer ArrayList extra under ID_TRACK.
        Intent intent = new Intent(app, TrackActivity.class).putExtra("ID_TRACK", new ArrayList<>(Arrays.asList(ids)));
        controller = Robolectric.buildActivity(TrackActivity.class, intent).setup();
        activity = controller.get();
        idle();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static List<Double> ys(Series<?> s) {
        List<Double> out = new ArrayList<>();
        // A range far wider than any x in use returns every point of the series.
        for (Iterator<? extends DataPointInterface> it = s.getValues(-1e9, 1e9); it.hasNext(); ) out.add(it.next().getY());
        return out;
    }

    private List<LineGraphSeries<?>> lines(GraphView graph) {
        List<LineGraphSeries<?>> out = new ArrayList<>();
        // Only line series are kept, so other series on the graph, such as the selected point's
        // label, are skipped.
        for (Series<?> s : graph.getSeries()) if (s instanceof LineGraphSeries) out.add((LineGraphSeries<?>) s);
        return out;
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The spinner's selection callback is posted, so the looper runs for a short while before
        // any check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Each table gets its own polyline, two tracks are not joined by a line.
    @Test
    public void viewShowsMarkersOwnLinePerTableGraphOfChosenMeasAndSavedMapType() {
        // A saved map type index of 1 must open the map as MAP_TYPE_NORMAL; choosing spinner
        // position 0 later gives HYBRID and saves 0.
        app.getSharedPreferences(TrackActivity.APP_PREFERENCES, 0).edit().putInt(TrackActivity.APP_PREFERENCES_MAP, 1).commit();
        int a = track("A", meas("", 50, 10, "+"), rmc("5530.0000", "03730.0000", "150324"),
                meas("", 40, 12, "-"), rmc("5530.6000", "03730.0000", "150324"));
        int b = track("B", meas("", 30, 14, "+"), rmc("5531.2000", "03730.0000", "150324"),
                meas("", 20, 16, "+"), rmc("5531.2000", "03731.2000", "150324"));
        open(a, b);

        List<Marker> mk = map.getMarkers();
        // Two points per track give four red markers, none of them marked or selected.
        assertEquals(4, mk.size());
        for (Marker m : mk) assertEquals(RED, m.getIcon().getHue(), 0);
        List<Polyline> pl = map.getPolylines();
        assertEquals(2, pl.size());
        // Each track's own two markers form its polyline, and no line runs from A's last point to
        // B's first.
        assertEquals(Arrays.asList(mk.get(0).getPosition(), mk.get(1).getPosition()), pl.get(0).getPoints());
        assertEquals(Arrays.asList(mk.get(2).getPosition(), mk.get(3).getPosition()), pl.get(1).getPoints());
        LatLng target = map.getCameraPosition().target;
        // The camera centres on the bounds of all markers: latitudes 55.5 to 55.52 and longitudes
        // 37.5 to 37.52 give 55.51, 37.51.
        assertEquals(55.51, target.latitude, 1e-6);
        assertEquals(37.51, target.longitude, 1e-6);

        GraphView graph = activity.findViewById(R.id.graph);
        // By default the graph plots the peak level, the max argument of meas.
        assertEquals(Arrays.asList(50.0, 40.0), ys(lines(graph).get(0)));
        select(activity.findViewById(R.id.spinerTypeMeas), 2); // meas3: sensor level
        assertEquals(Arrays.asList(10.0, 12.0), ys(lines(graph).get(0)));
        // After switching to meas3, each track has its own line of sensor values.
        assertEquals(Arrays.asList(14.0, 16.0), ys(lines(graph).get(1)));

        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        select(activity.findViewById(R.id.spinerTypeMap), 0);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(0, app.getSharedPreferences(TrackActivity.APP_PREFERENCES, 0).getInt(TrackActivity.APP_PREFERENCES_MAP, -1));
    }

    @Test
    public void selectPointByGraphOrMarkerLongPressDeleteToggleMarkersPanelsAndZoomReset() {
        int id = track("T", meas("", 50, 10, "+"), rmc("5530.0000", "03730.0000", "150324"),
                meas("!1", 40, 12, "+"), rmc("5530.6000", "03730.0000", "150324"),
                meas("", 30, 14, "+"), rmc("5531.2000", "03730.0000", "150324"));
        open(id);
        List<Marker> mk = map.getMarkers();
        GraphView graph = activity.findViewById(R.id.graph);
        // The point whose meas carries "!1" is marked green.
        assertEquals(GREEN, mk.get(1).getIcon().getHue(), 0);

        LineGraphSeries<?> s = lines(graph).get(0);
        // The tap listener is private in the series; calling it directly picks the point at x 0
        // without any touch geometry.
        OnDataPointTapListener tap = ReflectionHelpers.getField(s, "mOnDataPointTapListener");
        tap.onTap(s, new DataPoint(0, 50));
        assertEquals(AZURE, mk.get(0).getIcon().getHue(), 0);
        // Selecting a point turns its marker azure, titles it with the plotted value, and adds a
        // last series that holds just that value.
        assertEquals("50.0", mk.get(0).getTitle());
        Series<?> label = graph.getSeries().get(graph.getSeries().size() - 1);
        assertEquals(Arrays.asList(50.0), ys(label));

        map.clickMarker(mk.get(2));
        // A marker click moves the selection: the previously selected point returns to red, and
        // the marked one stays green.
        assertEquals(Arrays.asList(RED, GREEN, AZURE), Arrays.asList(mk.get(0).getIcon().getHue(),
                mk.get(1).getIcon().getHue(), mk.get(2).getIcon().getHue()));
        assertEquals("30.0", mk.get(2).getTitle());
        assertEquals(Arrays.asList(30.0), ys(graph.getSeries().get(graph.getSeries().size() - 1)));

        // A map click hides all markers, and a second click shows them again.
        map.click(new LatLng(1, 1));
        for (Marker m : mk) assertFalse(m.isVisible());
        map.click(new LatLng(1, 1));
        for (Marker m : mk) assertTrue(m.isVisible());

        // Each panel's hide button leaves a button that brings the panel back, and that button
        // hides itself once pressed.
        view(R.id.imageButtonMap).performClick();
        assertEquals(View.GONE, graph.getVisibility());
        view(R.id.buttonViewGraph).performClick();
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(View.GONE, view(R.id.buttonViewGraph).getVisibility());
        view(R.id.imageButtonGraph).performClick();
        assertEquals(View.GONE, view(R.id.map).getVisibility());
        view(R.id.buttonViewMap).performClick();
        assertEquals(View.VISIBLE, view(R.id.map).getVisibility());

        // After zooming in, a double tap resets the viewport: x up to 2, the last of the three
        // record indexes, and y up to 60 with peaks up to 50.
        graph.getViewport().setMaxX(1);
        graph.getViewport().setMaxY(5);
        long t = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 50, 50, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(2, graph.getViewport().getMaxX(false), 1e-9);
        assertEquals(60, graph.getViewport().getMaxY(false), 1e-9);
        // Lets the double-tap window pass, so the next press is not counted as a third tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        t = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A press held for a second is a long press; it opens the info dialog of the selected
        // point, the 30 dB one chosen by the marker click above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog info = dialog();
        assertTrue(shadowOf(info).getMessage().toString().contains("Peak level: 30 dB"));
        press(info, DialogInterface.BUTTON_NEGATIVE); // Delete
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // Yes
        Cursor c = db.rawQuery("SELECT meas FROM point WHERE id_list = ?", new String[]{"" + id});
        // Deleting removes the point row; the map redraws with two markers on a single polyline of
        // two points.
        assertEquals(2, c.getCount());
        c.close();
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
    }

    // The Info text takes the date from the first fix that has one.
    @Test
    public void menuJoinsRenamesAndShowsInfo() {
        // An empty date field, so the Info date must come from the later fix that has one.
        String noDate = rmc("5530.0000", "03730.0000", "");
        int a = track("A", meas("", 50, 10, "+"), noDate, meas("", 40, 10, "+"), rmc("5530.6000", "03730.0000", "150324"));
        int b = track("B", meas("", 30, 10, "+"), noDate);
        open(a, b);

        // several tracks shown: the point info dialog offers no Delete
        map.clickMarker(map.getMarkers().get(2));
        map.longClick(new LatLng(1, 1));
        // With two tracks shown, the Delete button is hidden.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Join is offered only with several tracks, and Rename only with one.
        assertTrue(menu.findItem(R.id.mJoin).isVisible());
        assertFalse(menu.findItem(R.id.mRename).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.mJoin));
        ((EditText) dialog().findViewById(R.id.input_text)).setText("AB");
        // Joining stores a new list row named from the input, and the screen moves on to it.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Cursor c = db.rawQuery("SELECT id, number, string FROM list ORDER BY id DESC", null);
        c.moveToFirst();
        int joined = c.getInt(0);
        // The joined row's number counts its two source tracks.
        assertEquals(2, c.getInt(1));
        assertEquals("AB", c.getString(2));
        c.close();
        c = db.rawQuery("SELECT number FROM point WHERE id_list = ? ORDER BY id", new String[]{"" + joined});
        List<Integer> tables = new ArrayList<>();
        while (c.moveToNext()) tables.add(c.getInt(0));
        c.close();
        // Each joined point keeps the index of the track it came from: A's two points get 0 and
        // B's one point gets 1.
        assertEquals(Arrays.asList(0, 0, 1), tables);
        // The same menu object reflects the change: only one track is shown now, so Join hides and
        // Rename shows.
        assertFalse(menu.findItem(R.id.mJoin).isVisible());
        assertTrue(menu.findItem(R.id.mRename).isVisible());

        activity.onOptionsItemSelected(menu.findItem(R.id.mRename));
        EditText input = dialog().findViewById(R.id.input_text);
        // The rename dialog starts with the current name.
        assertEquals("AB", input.getText().toString());
        input.setText("Field");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        activity.onOptionsItemSelected(menu.findItem(R.id.mInfo));
        ListView list = dialog().findViewById(R.id.listInfoTrack);
        assertEquals(1, list.getAdapter().getCount());
        // One entry for the single joined track: three points, with the date and time from A's
        // second point, the first fix that has a date.
        assertEquals("Name: Field\nPoints: 3\nDate: 15.03.2024 08:30:15", list.getAdapter().getItem(0));
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current time, as a live fix would be.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private Marker myMarker() {
        // The navigator's own position marker is found by its tag.
        for (Marker m : map.getMarkers()) if ("myMarker".equals(m.getTag())) return m;
        return null;
    }

    // Without a compass the arrow follows the GPS bearing; with one, the rotation vector.
    @Test
    public void navigatorFollowsFixesToChosenMarkerAndCancelLeavesIt() {
        // The navigator needs the location permission and an enabled GPS provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        int id = track("T", meas("", 50, 10, "+"), rmc("5530.0000", "03730.0000", "150324"));
        open(id);
        Marker target = map.getMarkers().get(0);
        map.clickMarker(target);
        view(R.id.imageButtonMyLocation).performClick();
        // With no compass sensor registered, the app warns first, and OK continues.
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // no compass: OK
        TextView distance = activity.findViewById(R.id.textViewDistance);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals(View.GONE, view(R.id.graph).getVisibility());

        shadowOf(lm).simulateLocation(fix(55.5, 37.52));
        idle();
        // 0.02 degrees of longitude at latitude 55.5 is about 1.26 km, shown rounded as 1.3 km.
        assertEquals("Distance: 1.3 km", distance.getText().toString());
        shadowOf(lm).simulateLocation(fix(55.5, 37.505));
        idle();
        // 0.005 degrees there is roughly 315 m, so the metre form is accepted with any last digit.
        assertTrue(distance.getText().toString(), distance.getText().toString().matches("Distance: 31\\d m"));
        Marker me = myMarker();
        assertEquals(new LatLng(55.5, 37.505), me.getPosition());
        // Moving west from 37.52 to 37.505 gives a GPS bearing of about 270, which turns the
        // arrow.
        assertEquals(270, me.getRotation(), 1);
        assertEquals(R.drawable.ic_navigation_blue, me.getIcon().getResourceId());
        Polyline nav = map.getPolylines().get(map.getPolylines().size() - 1);
        // The navigation line is the newest polyline and runs from the chosen marker to the
        // current position.
        assertEquals(Arrays.asList(target.getPosition(), me.getPosition()), nav.getPoints());

        view(R.id.imageButtonCancel).performClick();
        // Cancel removes the arrow and the line, hides the distance, and brings back the locate
        // button.
        assertTrue(me.isRemoved());
        assertTrue(nav.isRemoved());
        assertEquals(View.GONE, distance.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imageButtonMyLocation).getVisibility());
        // A fix after cancelling adds no marker, so location updates have stopped.
        shadowOf(lm).simulateLocation(fix(55.5, 37.51));
        idle();
        assertNull(myMarker());

        // a phone with a compass: no warning, the rotation vector turns the arrow, not the fixes
        SensorManager sm = app.getSystemService(SensorManager.class);
        // With orientation and rotation vector sensors present, starting the navigator below shows
        // no dialog to confirm.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        open(id);
        map.clickMarker(map.getMarkers().get(0));
        view(R.id.imageButtonMyLocation).performClick();
        // A first fix before the sensor event gives the position for which the declination is
        // computed.
        shadowOf(lm).simulateLocation(fix(55.5, 37.52));
        idle();
        // A quarter-turn quaternion about the vertical axis, given as components x, y, z and then
        // the scalar w.
        float s45 = (float) Math.sqrt(0.5);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0, 0, -s45, s45}).build()); // azimuth 90
        shadowOf(lm).simulateLocation(fix(55.5, 37.505));
        idle();
        // The arrow follows the magnetic azimuth corrected by the declination at the first fix,
        // kept within 0 to 360; the later fix moves the marker but does not turn it.
        float decl = new GeomagneticField(55.5f, 37.52f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals((90 + decl + 360) % 360, myMarker().getRotation(), 0.5);
    }

    // A redraw keeps the selection on the track it was made on, not on the last track loaded.
    @Test
    public void selectionOnFirstOfTwoTracksSurvivesMeasChange() {
        open(track("A", meas("", 50, 10, "+"), rmc("5530.0000", "03730.0000", "150324")),
                track("B", meas("", 30, 14, "+"), rmc("5531.2000", "03730.0000", "150324")));
        List<Marker> mk = map.getMarkers();
        // Selecting track A's marker and then changing the plotted measurement redraws both
        // tracks.
        map.clickMarker(mk.get(0));
        select(activity.findViewById(R.id.spinerTypeMeas), 2);
        assertEquals(Arrays.asList(AZURE, RED), Arrays.asList(mk.get(0).getIcon().getHue(), mk.get(1).getIcon().getHue()));
        // The title now shows the meas3 value with the cable phase sign, still on track A's point.
        assertEquals("+10.0", mk.get(0).getTitle());
    }

    // A record without a sensor value keeps graph x equal to the record index.
    @Test
    public void graphPointAfterRecordWithoutSensorSelectsItsOwnMarker() {
        // Blanking the first record's sensor field leaves it without a meas3 value, so the meas3
        // graph starts at the second record.
        open(track("T", meas("", 50, 10, "+").replace(",20,10,", ",20,,"), rmc("5530.0000", "03730.0000", "150324"),
                meas("", 40, 12, "+"), rmc("5530.6000", "03730.0000", "150324")));
        select(activity.findViewById(R.id.spinerTypeMeas), 2);
        LineGraphSeries<?> s = lines(activity.findViewById(R.id.graph)).get(0);
        OnDataPointTapListener tap = ReflectionHelpers.getField(s, "mOnDataPointTapListener");
        // Tapping the first plotted point must select the second marker, because its x is record
        // index 1 and not position 0 in the series.
        tap.onTap(s, s.getValues(-1e9, 1e9).next());
        assertEquals(AZURE, map.getMarkers().get(1).getIcon().getHue(), 0);
        assertEquals("+12.0", map.getMarkers().get(1).getTitle());
    }

    // The navigator keeps one GPS listener when started again or after a rotation.
    @Test
    public void navigatorKeepsOneGpsListener() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open(track("T", meas("", 50, 10, "+"), rmc("5530.0000", "03730.0000", "150324")));
        map.clickMarker(map.getMarkers().get(0));
        view(R.id.imageButtonMyLocation).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        view(R.id.imageButtonCancel).performClick();
        view(R.id.imageButtonMyLocation).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Starting, cancelling and starting again leaves one location listener, not two.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // Recreating the activity still leaves only one listener.
        controller.recreate();
        idle();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }
}
