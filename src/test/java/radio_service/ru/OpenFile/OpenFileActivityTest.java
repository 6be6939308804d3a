/*
 * Writes a file into a temporary folder, hands it to OpenFileActivity as a viewed file, and checks
 * the rows that land in the list and point tables and the screen started next. A track file with
 * JSON points must become one list row named after the track and one point row per point, with
 * each point's fields joined into meas and navigation text, and TrackActivity must then open on
 * the new track. A file that fails to parse, or is not a track, must leave both tables empty and
 * only finish the activity.
 */
package radio_service.ru.OpenFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radio_service.ru.DatabaseHelper;
import radio_service.ru.TrackActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both test files, .track and .txt, must resolve to OpenFileActivity under the generic MIME
     * type, so the activity itself decides what to import.
     */
    OpenFileActivity view(String name, String json) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/octet-stream");
        // the manifest's intent filter hands a .track file to OpenFileActivity
        assertEquals(OpenFileActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // it imports and finishes in onCreate, so the system never resumes it
        return Robolectric.buildActivity(OpenFileActivity.class, intent).create().get();
    }

    /**
     * Returns the first two columns of each row joined by "|"; a fresh DatabaseHelper reads the
     * same database the activity wrote.
     */
    static List<String> rows(String sql, String... args) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1));
        }
        return out;
    }

    @Test // also a point without gprmc, and the DateTime offsets
    public void viewedTrackFileIsImportedAndOpened() throws Exception {
        OpenFileActivity activity = view("line.track", "{\"name\":\"Line C\",\"points\":[{\"version\":\"RSPT2\",\"m\":\"5\","
                + "\"tr\":\"1\",\"pt\":\"10\",\"water\":null,\"level\":\"3\",\"dp\":\"0.9\",\"tz\":\"1\",\"sat\":\"7\",\"gprmc\":"
                + "{\"IsValid\":1,\"Latitude\":-55.5,\"Longitude\":37.5,\"DateTime\":\"2024-03-15T08:30:15Z\"}},"
                + "{\"version\":\"RSPT2\",\"m\":\"6\",\"tr\":\"1\",\"pt\":\"11\"}]}");
        // Exactly one list row; its generated id is read from the row and then used to find the
        // points.
        List<String> list = rows("SELECT id, string FROM list");
        assertEquals(1, list.size());
        String id = list.get(0).split("\\|")[0];
        assertEquals(id + "|Line C", list.get(0));
        // The first point's fields appear in meas in JSON order, with the null water value as an
        // empty field. Its gprmc object becomes an RMC sentence: Latitude -55.5 is written as
        // 5530.000 with hemisphere S, Longitude 37.5 as 3730.000 E, and DateTime supplies the time
        // and date fields. The second point has no gprmc, so its navigation is empty and its
        // missing meas fields stay as empty commas.
        assertEquals(Arrays.asList("RSPT2,5,1,10,,3,0.9,1,7*|GPRMC,083015,A,5530.000,S,3730.000,E,,,150324,,*6A",
                "RSPT2,6,1,11,,,,,*|"), rows("SELECT meas, navigation FROM point WHERE id_list = ? ORDER BY id", "" + id));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), started.getComponent().getClassName());
        // TrackActivity gets the new list id as the single entry of its ID_TRACK list.
        assertEquals(Arrays.asList(Integer.valueOf(id)), started.getIntegerArrayListExtra("ID_TRACK"));
        assertTrue(activity.isFinishing());
    }

    @Test // a broken file, or a file that is no track, stores nothing and opens nothing
    public void brokenOrOtherFileOnlyFinishes() throws Exception {
        // Both activities are created before the loop body runs, so each pass checks the tables
        // after both files were handed over.
        for (OpenFileActivity activity : Arrays.asList(
                view("bad.track", "{\"name\":\"Bad\",\"points\":[{\"m\":\"1\"},\"oops\"]}"),
                view("notes.txt", "hello"))) {
            // The union counts list and point rows together, so even a partial import of the bad
            // file's first point fails the test.
            assertEquals(0, rows("SELECT id, string FROM list UNION ALL SELECT id, meas FROM point").size());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
    }
}
