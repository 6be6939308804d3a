/*
 * Imports .track files passed in by the launching intent into the app's SQLite database and then
 * opens TrackActivity on the result. onCreate opens the database through DatabaseHelper and takes
 * one URI from the intent. OpenFile reads each .track file as JSON, turns every point into a
 * comma-separated measurement line plus an optional GPRMC sentence, and inserts one list row and
 * one point row per measurement. The new list IDs collected in listID go to TrackActivity as the
 * ID_TRACK extra. The file-browser members share the static currentDir with FileAdapter, and
 * onPause saves that folder's path to preferences, which onCreate reads back into folderPath.
 */
package radio_service.ru.OpenFile;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import radio_service.ru.DatabaseHelper;
import radio_service.ru.R;
import radio_service.ru.Track;
import radio_service.ru.TrackActivity;

public class OpenFileActivity extends AppCompatActivity
{
    public static final String APP_PREFERENCES = "settings_dir";      //настройки папки по умолчанию
    public static final String APP_PREFERENCES_NAME = "dir";
    SharedPreferences mSettings; //переменная для работы с настройками

    /**
     * Static so that FileAdapter can set it when a folder row is tapped; the back and home buttons
     * and onPause read it.
     */
    public static File currentDir;
    FileAdapter fileAdapter;
    /**
     * Defaults to the root and is replaced by the saved folder path when the preferences hold one.
     */
    public String folderPath = "/";
    TextView textViewFile;
    List<FileInfo> fileInfoArrayList;
    RecyclerView recyclerView;

    DatabaseHelper mDBHelper;
    SQLiteDatabase mDb;

    long id = -1;
    /**
     * Holds the IDs of the list rows created by the latest OpenFile call; it is cleared at the
     * start of that call and sent whole to TrackActivity.
     */
    ArrayList<Integer> listID = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_file);
        this.setTitle(getString(R.string.name_activityOpenFile));
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // если путь к папке сохранён в настройках
        if (mSettings.contains(APP_PREFERENCES_NAME)) {
            // получаем настройки из файла настроек
            folderPath = mSettings.getString(APP_PREFERENCES_NAME, "");
        }

        textViewFile = findViewById(R.id.textViewFileActivity);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        mDBHelper = new DatabaseHelper(this);


        try {
            // The helper must update before a writable handle is taken; an IOException here is
            // rethrown as an Error, so no import runs.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }

        try {
            // mDb must be open before OpenFile runs, because InsertToList and InsertToPoint write
            // through it.
            mDb = mDBHelper.getWritableDatabase();
        } catch (SQLException mSQLException) {
            throw mSQLException;
        }


        ArrayList<Uri> paths = new ArrayList<Uri>();
        Intent intent = this.getIntent();

        // When there is ClipData, only its first item is imported; otherwise the intent's data URI
        // is used, and a null one makes OpenFile throw, which the catch below swallows before
        // finishing.
        ClipData clipData = intent.getClipData();
        if (clipData == null) {
            paths.add(intent.getData());
        } else {
            paths.add(clipData.getItemAt(0).getUri());
        }

        try {
            // The activity always finishes: when tracks were imported it first starts TrackActivity
            // with their IDs; on failure, or with no .track file, it simply closes.
            if (OpenFile(paths) && listID.size() > 0) {
                Intent newActivity = new Intent(getBaseContext(), TrackActivity.class);

                // ArrayList<Integer> is Serializable, so the whole list travels as a single extra.
                newActivity.putExtra("ID_TRACK", listID);

                startActivity(newActivity);
                finish();
            } else
                finish();
        } catch (Exception e) {
            e.getMessage();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDBHelper.close();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // сохраняем путь к папке в настройки приложения
        SharedPreferences.Editor editor = mSettings.edit();
        // The path is stored under the same key that onCreate checks, so the next start begins in
        // this folder.
        editor.putString(APP_PREFERENCES_NAME, currentDir.getPath());
        editor.apply();
    }

    private String readTextFromUri(Uri uri) throws IOException {
        // Lines are appended without their breaks, so a JSON object spread over several lines
        // becomes one string; it still parses because line breaks between tokens are only
        // whitespace. A null stream fails requireNonNull, and that exception reaches OpenFile's
        // general catch.
        StringBuilder stringBuilder = new StringBuilder();
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns false as soon as one .track file fails to read, parse or convert; files with any
     * other extension are skipped and still count as success. Rows already inserted for earlier
     * files in the list stay in the database.
     */
    private boolean OpenFile(ArrayList<Uri> uri) {

        listID.clear();

        for (int i = 0; i < uri.size(); i++) {
            Uri docUri = uri.get(i);

            String path = docUri.getPath();

            // Takes the text after the last dot, so '/x/run.track' gives 'track'; with no dot,
            // lastIndexOf gives -1 and the whole path is returned, so the file is skipped.
            String ext = path.substring(path.lastIndexOf(".") + 1);

            if (ext.equals("track")) {

                try {
                    ArrayList<String> meas = new ArrayList<>();
                    ArrayList<String> navigation = new ArrayList<>();

                    String text = readTextFromUri(docUri);

                    //парсим data если track

                    // -- текстовое представление
                    JSONObject root = new JSONObject(text);

                    // Both name and points are required: getString and getJSONArray throw when
                    // either key is missing, which fails the import.
                    String name = root.getString("name");
                    // -- массив точек
                    JSONArray trackPoints = root.getJSONArray("points");
                    for (int tp = 0; tp < trackPoints.length(); tp++) {
                        // -- описание текущей трек-точки
                        JSONObject trackPoint = trackPoints.getJSONObject(tp);

                        // optString gives '' for a missing key but the text 'null' for a JSON
                        // null, so each check maps both cases to an empty field; a number such as
                        // 12.5 comes back as '12.5'.
                        String track = trackPoint.optString("tr");
                        if (track.equals("null")) track = "";
                        String point = trackPoint.optString("pt");
                        if (point.equals("null")) point = "";
                        String m = trackPoint.optString("m");
                        if (m.equals("null")) m = "";
                        String mt = trackPoint.optString("mt");
                        if (mt.equals("null")) mt = "";
                        String fl = trackPoint.optString("fl");
                        if (fl.equals("null")) fl = "";
                        String fp = trackPoint.optString("fp");
                        if (fp.equals("null")) fp = "";

                        String max = trackPoint.optString("max");
                        if (max.equals("null")) max = "";

                        String min = trackPoint.optString("min");
                        if (min.equals("null")) min = "";

                        String pb = trackPoint.optString("pb");
                        if (pb.equals("null")) pb = "";

                        String z = trackPoint.optString("z");
                        if (z.equals("null")) z = "";

                        String dp = trackPoint.optString("dp");
                        if (dp.equals("null")) dp = "";

                        String cr = trackPoint.optString("cr");
                        if (cr.equals("null")) cr = "";

                        String cdir = trackPoint.optString("cdir");
                        if (cdir.equals("null")) cdir = "";

                        String pdir = trackPoint.optString("pdir");
                        if (pdir.equals("null")) pdir = "";

                        String zdir = trackPoint.optString("zdir");
                        if (zdir.equals("null")) zdir = "";

                        String ph = trackPoint.optString("ph");
                        if (ph.equals("null")) ph = "";

                        String tz = trackPoint.optString("tz");
                        if (tz.equals("null")) tz = "";

                        String sat = trackPoint.optString("sat");
                        if (sat.equals("null")) sat = "";

                        String water = trackPoint.optString("water");
                        if (water.equals("null")) water = "";

                        String level = trackPoint.optString("level");
                        if (level.equals("null")) level = "";

                        String lng = trackPoint.optString("lng");
                        if (lng.equals("null")) lng = "";

                        String idMeas = trackPoint.optString("id");
                        if (idMeas.equals("null")) idMeas = "";

                        // mdata is used only by RSPT3 lines, where ascii2hex turns it into tagged
                        // hex.
                        String mdata = trackPoint.optString("mdata");

                        // version - определяет формат измерения
                        String version = trackPoint.optString("version");

                        // The version string opens the line and picks the field order; without a
                        // version the RSPT1 layout is used.
                        String measLine = "";
                        if (version.length() > 0)
                            measLine = version + ",";
                        else
                            measLine = "RSPT1,";

                        // Matching is by prefix. For example, 'RSPT2' yields
                        // 'RSPT2,m,tr,pt,water,level,dp,tz,sat*', and a version that matches none
                        // of the three prefixes leaves only 'version,'.
                        if (measLine.startsWith("RSPT1")) {

                            measLine += m + "," + track + "," + point + "," + mt + "," + fl + "," + fp + "," + max + "," + min
                                    + "," + pb + "," + z + "," + dp + "," + cr + "," + cdir + "," + pdir + "," + zdir + "," + ph + ","
                                    + tz + "," + sat + "*";

                        } else if (measLine.startsWith("RSPT2")) {


                            measLine += m + "," + track + "," + point + "," + water + "," + level + "," + dp + "," + tz
                                    + "," + sat + "*";

                        } else if (measLine.startsWith("RSPT3")) {

                            // RSPT3 appends a literal 0, the point id and the hex form of mdata,
                            // and ends with that hex instead of '*'.
                            measLine += m + "," + track + "," + point + "," + water + "," + level + "," + dp + ","
                                    + tz + "," + sat + ",0," + idMeas + "," + ascii2hex(mdata);
                        }

                        meas.add(measLine);


                        // Every point adds one navigation entry, empty without gprmc, so the
                        // indexes stay lined up with meas.
                        if (trackPoint.has("gprmc")) {
                            // Once a gprmc object is present, its IsValid, Latitude, Longitude and
                            // DateTime keys are all required; a missing one throws and fails the
                            // import.
                            JSONObject gprmc = trackPoint.getJSONObject("gprmc");
                            String gprmc_IsValid = gprmc.getString("IsValid");
                            String gprmc_Latitude = gprmc.getString("Latitude");
                            String gprmc_Longitude = gprmc.getString("Longitude");
                            String gprmc_DateTime = gprmc.getString("DateTime");

                            String nav = "";
                            // Only an IsValid of '1' builds a sentence; any other value stores an
                            // empty entry.
                            if (gprmc_IsValid.equals("1")) {
                                // Fixed offsets into DateTime ("2024-03-15T08:30:15Z") give hhmmss
                                // and ddmmyy; a shorter string throws and aborts the import.
                                String gprmc_Time = gprmc_DateTime.substring(11, 13) + gprmc_DateTime.substring(14, 16) + gprmc_DateTime.substring(17, 19);
                                String gprmc_Date = gprmc_DateTime.substring(8, 10) + gprmc_DateTime.substring(5, 7) + gprmc_DateTime.substring(2, 4);
                                gprmc_Latitude = convertLatitude(gprmc_Latitude);
                                gprmc_Longitude = convertLongitude(gprmc_Longitude);
                                // With latitude 55.75 and longitude 37.6 this gives, for example,
                                // 'GPRMC,083015,A,5545.000,N,3736.000,E,,,150324,,*6A', with the
                                // fields between longitude and date left empty.
                                nav = "GPRMC," + gprmc_Time + ",A," + gprmc_Latitude + "," + gprmc_Longitude + ",,," + gprmc_Date + ",,*6A";
                            }
                            navigation.add(nav);
                        } else navigation.add("");
                    }

                    // The list row is inserted once per file, after every point has parsed; its
                    // row ID links each point row and is narrowed to int for listID.
                    long trackId = InsertToList(name);
                    // meas and navigation hold one entry per point, so index i1 pairs each
                    // measurement with its own sentence.
                    for (int i1 = 0; i1 < meas.size(); i1++) {
                        InsertToPoint(trackId, meas.get(i1), navigation.get(i1));
                    }
                    listID.add((int) trackId);


                } catch (FileNotFoundException e) {
                     e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The sign picks the hemisphere and the magnitude goes to convert, so -55.75 gives
     * '5545.000,S'.
     */
    public static String convertLatitude(String sLatitude) {
        double latitude = Double.parseDouble(sLatitude);
        String result = "N";
        if (latitude < 0) {
            latitude = -latitude;
            result = "S";
        }
        return convert(latitude) + "," + result;
    }

    /**
     * Longitude uses the same scheme: 37.6 gives '3736.000,E' and -37.6 gives '3736.000,W'.
     */
    public static String convertLongitude(String sLongitude) {
        double longitude = Double.parseDouble(sLongitude);
        String result = "E";
        if (longitude < 0) {
            longitude = -longitude;
            result = "W";
        }
        return convert(longitude) + "," + result;
    }

    /**
     * Turns decimal degrees into degrees followed by minutes. For 55.75, the fraction 0.75 times
     * 0.6 formats as '0.45000'; characters 2 and 3 give '45' and the rest gives '000', so the
     * result is '5545.000'. Index 1 is skipped, so a locale that prints a decimal comma gives the
     * same digits. Degrees are not padded, so 5.5 gives '530.000'.
     */
    private static String convert(double coordinate) {
        double mod = Math.abs(coordinate);
        Long degrees = Math.round(Math.floor(mod));
        String tmp = String.format("%.5f", (mod - degrees) * .6);
        String minutes = tmp.substring(2, 4);
        String seconds = tmp.substring(4);
        return degrees + minutes + "." + seconds;
    }

    /**
     * Creates the track's header row in table list, with number set to 1 and string holding the
     * name, and returns the new row ID, or -1 if SQLite rejects the insert.
     */
    private long InsertToList(String string) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("number", 1);
        contentValues.put("string", string);
        long id = mDb.insert("list", null, contentValues);
        return id;

    }

    /**
     * Adds one measurement row tied to its track through id_list, with the GPRMC sentence or an
     * empty string in navigation.
     */
    private long InsertToPoint(long id_list, String meas, String navigation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id_list", id_list);
        contentValues.put("meas", meas);
        try {
            contentValues.put("navigation", navigation);
        } catch (Exception e) {
            contentValues.put("navigation", "");
        }
        long id = mDb.insert("point", null, contentValues);
        return id;

    }

    /**
     * Reads mdata as HTML and, for each table row, hex-encodes the text of its first two child
     * elements with Track.StringToHexArray, adding '#L' before the first and '#D' before the
     * second; empty cells add nothing. A row with fewer than two children makes child() throw,
     * which fails the import.
     */
    private String ascii2hex(String str) {
        String out = "";
        Document doc = Jsoup.parse(str);
        Elements metaElements = doc.select("tr");
        Log.d("InsertDB", "metaElements: " + metaElements);
        for (int i = 0; i < metaElements.size(); i++) {
            Element left = metaElements.get(i).child(0);
            Element right = metaElements.get(i).child(1);

            String l = left.text();
            if (l.length() > 0) {
                out += "#L";
                out += Track.StringToHexArray(l);
                Log.d("InsertDB", "out: " + out);
            }
            String r = right.text();
            if (r.length() > 0) {
                out += "#D";
                out += Track.StringToHexArray(r);
                Log.d("InsertDB", "out: " + out);
            }
        }
        return out;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_list_track, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both items act on fileAdapter's current list and return true; any other item goes to the
        // default handling.
        switch (item.getItemId()) {
            case R.id.ItemSelectAll:
                fileAdapter.selectAll();
                break;
            case R.id.ItemCancelAll:
                fileAdapter.deselectAll();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void btn_open(View view) {

    }

    /**
     * Moves up only while the parent path is at least as long as the external storage root. With
     * root '/storage/emulated/0', '/storage/emulated/0/Tracks' climbs to the root, but from the
     * root the parent '/storage/emulated' is shorter, so nothing happens.
     */
    public void btn_file_back(View view) {
        File parent = new File(currentDir.getParent());
        int len = parent.getPath().length();
        int len2 = Environment.getExternalStorageDirectory().getPath().length();
        if (len >= len2) {
            currentDir = parent;
            String str = parent.getPath();
            // The label is the text after the first '0' in the path, so
            // '/storage/emulated/0/Tracks' shows '/Tracks'; a path with no '0' is shown whole.
            int i = str.indexOf("0");
            str = str.substring(i + 1);
            textViewFile.setText(str);
            // Uses the same filter as the adapter's folder tap: everything that is not a plain
            // file, plus files ending in .track.
            fileInfoArrayList.clear();
            File[] files = currentDir.listFiles();
            for (int i1 = 0; i1 < files.length; i1++) {
                FileInfo obj = new FileInfo(files[i1].getPath());
                String name = obj.getName();
                if (files[i1].isFile() && !name.endsWith(".track")) {
                    continue;
                }
                fileInfoArrayList.add(obj);
            }
            // The selection array is resized before notifying, so rebound rows index an array of
            // the new length with every row unchecked.
            fileAdapter.setCheckedSize(fileInfoArrayList.size());
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Jumps straight to the storage root; with '/storage/emulated/0' the label becomes empty,
     * since nothing follows the '0'.
     */
    public void btn_file_home(View view) {
        File parent = new File(Environment.getExternalStorageDirectory().getPath());
        currentDir = parent;
        String str = parent.getPath();
        int i = str.indexOf("0");
        str = str.substring(i + 1);
        textViewFile.setText(str);
        fileInfoArrayList.clear();
        File[] files = currentDir.listFiles();
        for (int i1 = 0; i1 < files.length; i1++) {
            FileInfo obj = new FileInfo(files[i1].getPath());
            String name = obj.getName();
            if (files[i1].isFile() && !name.endsWith(".track")) {
                continue;
            }
            fileInfoArrayList.add(obj);
        }
        fileAdapter.setCheckedSize(fileInfoArrayList.size());
        fileAdapter.notifyDataSetChanged();
    }
}
