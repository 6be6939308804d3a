package radio_service.ru;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The tracks database. Column order is the one the activities read by index:
 * list(id, number, datetime, points, string, meta) and point(id, id_list, meas, navigation, number).
 * point.number is the table of a track (0..list.number-1); rows stored without it belong to table 0.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "tracks.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps the ids of deleted tracks from being given out again, so a leftover
        // point.id_list cannot match a new track.
        db.execSQL("CREATE TABLE list (id INTEGER PRIMARY KEY AUTOINCREMENT, number INTEGER, datetime TEXT, points INTEGER, string TEXT, meta TEXT)");
        // DEFAULT 0 puts a point inserted without number into table 0.
        db.execSQL("CREATE TABLE point (id INTEGER PRIMARY KEY AUTOINCREMENT, id_list INTEGER, meas TEXT, navigation TEXT, number INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Brings the database file to the current schema, creating it on first use.
     */
    public void updateDataBase() throws IOException {
        try {
            // On a new file, this first open runs onCreate. SQLiteException is wrapped so that
            // callers handle only IOException.
            getWritableDatabase();
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
    }
}
