/*
 * Tests DataBaseActivity under Robolectric by writing tracks straight into the database with
 * DatabaseHelper, starting the screen, then driving it through list clicks, the options menu, its
 * buttons and faked picker results. Each test checks three things: the rows left in the list and
 * point tables, the rows the ListView shows, and the TrackActivity intent with the chosen ids. The
 * helpers must run in order: start() comes before click, menu, open or pick, since they use the
 * activity and list fields it sets. The export test also serves a temporary folder through
 * FolderDocumentsProvider, so the same files can be picked again for import.
 */
package radio_service.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBaseActivityTest {
    /**
     * Stored navigation line. The export test expects its position and date back as Latitude 55.5,
     * Longitude -37.5 and DateTime 2024-03-15T08:30:15Z: 5530.000 gives 55 + 30/60 = 55.5, and W
     * makes the longitude negative.
     */
    static final String RMC = "GPRMC,083015,A,5530.000,N,3730.000,W,,,150324,,*6A";
    /**
     * Stored measurement lines; the import test expects the JSON points of its files to turn into
     * exactly these strings.
     */
    static final String P1 = "RSPT1,12,3,1,2,5,6,90,10,1,0,1.5,7,+,-,+,45,2,8*";
    static final String P2 = "RSPT2,5,1,10,,3,0.9,1,7*";

    /**
     * Holds the picked track files and the export folder; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    SQLiteDatabase db;
    DataBaseActivity activity;
    ListView list;

    @Before
    public void openDatabase() {
        // Opening through DatabaseHelper creates the list and point tables in the column order the
        // activity reads.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Inserts one list row with number 1, then one point row per pair of arguments: even index
     * meas, odd index navigation. An odd count throws at measNav[i + 1]. Point rows take number 0
     * by default, the first table. Returns the list id.
     */
    long store(String label, String meta, String... measNav) {
        ContentValues v = new ContentValues();
        v.put("number", 1);
        v.put("string", label);
        v.put("meta", meta);
        long id = db.insert("list", null, v);
        for (int i = 0; i < measNav.length; i += 2) {
            v = new ContentValues();
            v.put("id_list", id);
            v.put("meas", measNav[i]);
            v.put("navigation", measNav[i + 1]);
            db.insert("point", null, v);
        }
        return id;
    }

    /**
     * Each row becomes its first column, plus "|" and the second column when the query selects
     * two, so two-column results compare as single strings.
     */
    List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0) + (c.getColumnCount() > 1 ? "|" + c.getString(1) : ""));
        }
        return out;
    }

    /** Starts the screen as MainActivity does; returns the rows the ListView was told of by onStart, before any layout. */
    int start() {
        // Only create and start run here, so the count read below proves the adapter was filled by
        // onStart and before any layout.
        ActivityController<DataBaseActivity> c = Robolectric.buildActivity(DataBaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DataBaseActivity.class)).create().start();
        activity = c.get();
        list = activity.findViewById(R.id.listDBTracks);
        int told = list.getCount();
        // The rest of the lifecycle runs after the count; idle then runs whatever the screen
        // posted to the main looper.
        c.postCreate(null).resume().visible();
        idle();
        return told;
    }

    static void idle() {
        // Runs every task queued on the main looper, such as work posted by dialog clicks and
        // activity results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows the ListView itself lays out. */
    List<String> shown() {
        // A ListView makes no child views until it is measured and laid out; only rows that fit
        // 1600 pixels come back, and each row must be a TextView or the cast fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i)).getText().toString());
        return out;
    }

    void click(int position) {
        // Lays the list out first so the row views exist when the click is performed.
        shown();
        shadowOf(list).performItemClick(position);
    }

    void menu(int itemId) {
        // Builds the options menu into a fresh MenuBuilder and selects the item; the assert
        // requires the activity to report the item handled.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
        idle();
    }

    Intent open() {
        activity.findViewById(R.id.btn_open).performClick();
        // Null when the button started nothing, as with an empty selection.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Plays the system picker: the request the button sent, answered with data. */
    Intent pick(int button, Intent data) {
        // The button's picker request is answered with RESULT_OK and data, and the request is
        // returned so a test can check its action and extras.
        activity.findViewById(button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        idle();
        return request;
    }

    static Intent clip(File... files) {
        // One item per file, as a multi-select picker returns them; at least one file is needed
        // for files[0].
        ClipData clip = new ClipData("tracks", new String[]{"*/*"}, new ClipData.Item(Uri.fromFile(files[0])));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    static void assertOpensTrackActivity(Intent started, Object... ids) {
        assertEquals(TrackActivity.class.getName(), started.getComponent().getClassName());
        // The ids are compared as an Integer list, so callers cast their long ids to int.
        assertEquals(Arrays.asList(ids), started.getIntegerArrayListExtra("ID_TRACK"));
    }

    @Test
    public void listShowsStoredTracksSelectionAndOpen() {
        // The meta values are text, null and empty; the shown rows below give label, CRLF, then
        // the meta, with null shown as nothing.
        long a = store("track 3 PT", "12.03.2024", P1, RMC);
        long b = store("track 4 PM", null, P2, "");
        long c = store("track 5 PT", "", P2, "");
        assertEquals(3, start()); // the adapter told the ListView of the rows
        assertEquals(Arrays.asList("track 3 PT\r\n12.03.2024", "track 4 PM\r\n", "track 5 PT\r\n"), shown());

        // With nothing checked, the open button starts nothing.
        assertNull(open()); // nothing selected
        click(2);
        click(0);
        assertTrue(list.isItemChecked(0) && list.isItemChecked(2) && !list.isItemChecked(1));
        // Ids come in list order, a then c, not in the order they were clicked.
        assertOpensTrackActivity(open(), (int) a, (int) c);
        // A second click on a checked row unchecks it.
        click(0);
        assertOpensTrackActivity(open(), (int) c);

        menu(R.id.ItemSelectAll);
        assertEquals(3, list.getCheckedItemCount());
        assertOpensTrackActivity(open(), (int) a, (int) b, (int) c);
        menu(R.id.ItemCancelAll);
        assertEquals(0, list.getCheckedItemCount());
        assertNull(open());
    }

    @Test // the deleted ids are forgotten too
    public void deleteRemovesSelectedTracksWithTheirPoints() {
        // Track a has two points, so deleting it must remove both of them.
        long a = store("track 3 PT", null, P1, RMC, P2, "");
        long b = store("track 4 PT", null, P2, "");
        store("track 5 PT", null, P1, "");
        start();
        click(0);
        click(2);
        activity.findViewById(R.id.btn_del).performClick();
        // The negative button cancels, so all three tracks stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, rows("SELECT id FROM list").size());

        activity.findViewById(R.id.btn_del).performClick();
        // Confirming deletes tracks a and the third one with their points, leaves only b's point,
        // and clears the selection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("" + b), rows("SELECT id FROM list"));
        assertEquals(Arrays.asList(b + "|" + P2), rows("SELECT id_list, meas FROM point"));
        assertEquals(Arrays.asList("track 4 PT\r\n"), shown());
        assertEquals(0, list.getCheckedItemCount());
        assertNull(open());

        menu(R.id.ItemSelectAll);
        // Delete-all after select-all empties both tables and the list.
        menu(R.id.ItemDelAll);
        assertEquals(0, rows("SELECT id FROM list UNION ALL SELECT id FROM point").size());
        assertEquals(0, list.getCount());
        assertNull(open());
    }

    String track(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    File write(String name, String json) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        return f;
    }

    @Test // also a point without gprmc, and the DateTime offsets
    public void importStoresEachPickedTrackFileAndOpensThem() throws Exception {
        start();
        File a = write("a.track", "{\"name\":\"Line A\",\"points\":[{\"m\":\"12\",\"tr\":\"3\",\"pt\":\"1\",\"mt\":\"2\","
                + "\"fl\":\"5\",\"fp\":\"6\",\"max\":\"90\",\"min\":\"10\",\"pb\":\"1\",\"z\":\"0\",\"dp\":\"1.5\",\"cr\":\"7\","
                + "\"cdir\":\"+\",\"pdir\":\"-\",\"zdir\":\"+\",\"ph\":\"45\",\"tz\":\"2\",\"sat\":\"8\",\"gprmc\":{\"IsValid\":1,"
                + "\"Latitude\":55.5,\"Longitude\":-37.5,\"DateTime\":\"2024-03-15T08:30:15Z\"}},{\"m\":\"13\",\"tr\":null,\"pt\":\"2\"}]}");
        // File b has an RSPT3 point carrying an mdata table and an invalid fix, and an RSPT2 point
        // with a null water field.
        File b = write("b.track", "{\"name\":\"Line B\",\"points\":[{\"version\":\"RSPT3\",\"m\":\"4\",\"tr\":\"1\",\"pt\":\"9\","
                + "\"water\":\"0.3\",\"level\":\"2\",\"dp\":\"0.8\",\"tz\":\"1\",\"sat\":\"6\",\"id\":\"17\","
                + "\"mdata\":\"<table><tr><td>Street</td><td>Main</td></tr></table>\",\"gprmc\":{\"IsValid\":0,\"Latitude\":0,"
                + "\"Longitude\":0,\"DateTime\":\"\"}},{\"version\":\"RSPT2\",\"m\":\"5\",\"tr\":\"1\",\"pt\":\"10\",\"water\":null,"
                + "\"level\":\"3\",\"dp\":\"0.9\",\"tz\":\"1\",\"sat\":\"7\"}]}");
        // The text file sits between the two track files and is skipped, so only two list rows are
        // made.
        Intent request = pick(R.id.btn_OpenFile, clip(a, write("notes.txt", "not a track"), b));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        List<String> ids = rows("SELECT id FROM list");
        assertEquals(Arrays.asList("Line A", "Line B"), rows("SELECT string FROM list"));
        // The second point of file a has a null tr and no gprmc; it is stored with empty fields
        // and an empty navigation.
        assertEquals(Arrays.asList(P1 + "|" + RMC, "RSPT1,13,,2,,,,,,,,,,,,,,,*|"),
                rows("SELECT meas, navigation FROM point WHERE id_list = ?", ids.get(0)));
        // The mdata table pair is stored in the #L…#D… hex form, and the point with IsValid 0 gets
        // no navigation.
        assertEquals(Arrays.asList("RSPT3,4,1,9,0.3,2,0.8,1,6,0,17,#L005300740072006500650074#D004D00610069006E|", P2 + "|"),
                rows("SELECT meas, navigation FROM point WHERE id_list = ?", ids.get(1)));
        // Both imported tracks open together in one TrackActivity.
        assertOpensTrackActivity(shadowOf(activity).getNextStartedActivity(),
                Integer.valueOf(ids.get(0)), Integer.valueOf(ids.get(1)));
    }

    @Test // and the round trip export -> import
    public void exportWritesOneTrackFilePerSelectedTrackThatImportReadsBack() throws Exception {
        // The provider serves this folder as the document tree that the picker answer points to.
        FolderDocumentsProvider.dir = tmp.newFolder("Download");
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        // The labels hold ":" and "/", which the exported file names below replace with "-" and a
        // space.
        store("track 3 12:30 PT", null, P1, RMC, P1, "");
        store("track 4/5", null, P2, "");
        start();
        activity.findViewById(R.id.btn_export).performClick();
        // With nothing selected the button opens no picker, but the menu's export item opens the
        // tree picker anyway.
        assertNull(shadowOf(activity).getNextStartedActivityForResult()); // nothing selected
        menu(R.id.ItemExport);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        menu(R.id.ItemSelectAll);
        Intent request = pick(R.id.btn_export, new Intent().setData(FolderDocumentsProvider.treeUri()));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // The result dialog ends with the folder path.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(": \n/Download"));
        File one = new File(FolderDocumentsProvider.dir, "track 3 12-30 PT.track");
        File two = new File(FolderDocumentsProvider.dir, "track 4 5.track");
        JSONObject json = new JSONObject(track(one));
        assertEquals("track 3 12-30 PT.track", json.getString("name"));
        JSONObject fix = json.getJSONArray("points").getJSONObject(0).getJSONObject("gprmc");
        assertEquals("2024-03-15T08:30:15Z", fix.getString("DateTime"));
        assertEquals(55.5, fix.getDouble("Latitude"), 1e-9);
        assertEquals(-37.5, fix.getDouble("Longitude"), 1e-9);

        List<String> before = rows("SELECT meas, navigation FROM point ORDER BY id");
        menu(R.id.ItemCancelAll);
        pick(R.id.btn_OpenFile, clip(one, two));
        assertEquals(4, rows("SELECT id FROM list").size());
        // Importing both files adds tracks 3 and 4; this holds as long as the stored tracks got
        // ids 1 and 2. Their points must equal the originals in order.
        assertEquals(before, rows("SELECT meas, navigation FROM point WHERE id_list > 2 ORDER BY id"));
    }
}
