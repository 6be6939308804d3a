/*
 * Shows the tracks stored in the SQLite tables "list" and "point" as a multi-choice list. It lets
 * the user delete checked tracks, open them in TrackActivity, export each one as a ".track" JSON
 * file into a folder picked with the document tree picker, and import ".track" files back. onStart
 * opens the database and fills the parallel lists listT, number and id_track through
 * updateViewList. Clicks and menu actions rebuild idSelectTrack, the database ids of the checked
 * rows, which delete, open and export then read. Picker results come back through
 * onActivityResult. From there OpenFile (with ascii2hex, InsertToList and InsertToPoint) turns
 * JSON into point rows, and exportDBacces with writeFileTrack and parseMeasJSON turns point rows
 * back into JSON.
 */
package radio_service.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import radio_service.ru.OpenFile.OpenFileActivity;

/**
 * The swipe callbacks report actions for both directions and dismissal only for a normal left
 * swipe; onSwipe itself does nothing.
 */
public class DataBaseActivity extends AppCompatActivity implements SwipeActionAdapter.SwipeActionListener {
	SharedPreferences sharedPreferences;
	Locale locale;
	/**
	 * Static and reset to "en-US" in every onCreate, so the screen always uses English resources
	 * whatever the system locale is.
	 */
	public static String lang = "en-US";

	private SQLiteDatabase mDb;
	private DatabaseHelper mDBHelper;
	ListView listTracks;
	/**
	 * Display text of each row, index-aligned with number and id_track; all three are rebuilt
	 * together by updateViewList.
	 */
	public ArrayList<String> listT;
	public CustomAdapterTracks adapterTracks;

	/**
	 * Column 1 of each "list" row, by list position.
	 */
	ArrayList<Integer> number = new ArrayList<>();
	/**
	 * Row id (column 0) of each "list" row by list position; turns a checked position into a
	 * database id.
	 */
	ArrayList<Integer> id_track = new ArrayList<>();
	/**
	 * Database ids of the checked rows in ascending position order; empty means nothing is
	 * selected, and the delete, open and export buttons then do nothing.
	 */
	ArrayList<Integer> idSelectTrack = new ArrayList<>();
	ArrayList<Integer> arraySelectIndex = new ArrayList<>();
	ArrayList<Integer> arraySelectNumber = new ArrayList<>();
	ArrayList<String> arraySelectString = new ArrayList<>();
	long idTrackWriteFile;

	public ArrayAdapter<String> stringAdapter;
	protected SwipeActionAdapter mAdapter;

	/**
	 * Request codes that onActivityResult uses to tell apart results from the create-document,
	 * folder-tree and multi-file pickers.
	 */
	private static final int CREATE_FILE = 1;
	private static final int OPEN_FOLDER = 2;
	private static final int OPEN_MULTI_FILES  = 3;

	/**
	 * Row ids of the tracks inserted by the latest OpenFile call, handed to TrackActivity after an
	 * import.
	 */
	ArrayList<Integer> listID = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// With readAgain false, the XML defaults are written only if they were never applied
		// before, so values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);

		lang = "en-US";

		// The locale is set before setContentView so that the layout and the title below are
		// inflated with English resources.
		locale = new Locale(lang);
		Locale.setDefault(locale);

		Configuration config = new Configuration();
		config.locale = locale;

		getBaseContext().getResources().updateConfiguration(config, null);
		setContentView(R.layout.activity_data_base);
		setTitle(getString(R.string.name_activityDataBase));

		listTracks = findViewById(R.id.listDBTracks);

		listT = new ArrayList<String>();
		// The adapter wraps listT itself, so updateViewList can fill listT directly and then call
		// notifyDataSetChanged.
		adapterTracks = new CustomAdapterTracks(this, android.R.layout.simple_list_item_multiple_choice, listT);

		listTracks.setAdapter(adapterTracks);

		listTracks.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id)
			//параметры это ListView на котором был произведен клик, вьюшка по которой был произведен клик, ее позиция и id
			{
				// The selection is rebuilt from scratch on every click. The sparse array can keep
				// false entries for rows that were unchecked, so valueAt is tested. Example: check
				// row 0, check row 2, uncheck row 0 gives {0:false, 2:true}, and only row 2 is
				// collected.
				SparseBooleanArray sparseBooleanArray = ((ListView) parent).getCheckedItemPositions();
				arraySelectNumber.clear();
				arraySelectString.clear();
				arraySelectIndex.clear();
				idSelectTrack.clear();
				int keyAt;
				for (int i = 0; i < sparseBooleanArray.size(); i++) {
					if (sparseBooleanArray.valueAt(i)) {
						keyAt = sparseBooleanArray.keyAt(i);

						arraySelectNumber.add(ReadActivity.parserNumberTrek((String) listTracks.getItemAtPosition(keyAt)));
						arraySelectString.add((String) listTracks.getItemAtPosition(keyAt));
						// Depends on id_track being in the same order as the list rows, which
						// updateViewList guarantees.
						idSelectTrack.add(id_track.get(keyAt));

					}
				}
			}
		});

		listTracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}
		});
	}

	/**
	 * Reloads every "list" row. Column 0 is the id, 1 the number, 4 the label and 5 an optional
	 * metadata text, with null shown as empty. Needs mDb, so it can run only after onStart has
	 * opened it. Checked positions in the ListView are not reset here; deleting callers call
	 * clearSelection first.
	 */
	private void updateViewList() {
		adapterTracks.clear();
		listT.clear();
		number.clear();
		id_track.clear();

		Cursor cursor_list = mDb.rawQuery("SELECT * FROM list", null);
		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and the list ends up empty.
		cursor_list.moveToFirst();
		String meta = "";
		while (!cursor_list.isAfterLast()) {
			number.add(cursor_list.getInt(1));
			id_track.add(cursor_list.getInt(0));
			meta = cursor_list.getString(5);
			if (meta == null) meta = "";
			// Each row shows the label and the metadata on two lines, joined by CRLF.
			listT.add(cursor_list.getString(4) + "\r\n" + meta);

			cursor_list.moveToNext();
		}
		cursor_list.close();
		adapterTracks.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The database is updated before it is opened for writing. Failing to update aborts with
		// an Error instead of running on an old schema. One helper serves every start and is
		// closed in onDestroy.
		if (mDBHelper == null) mDBHelper = new DatabaseHelper(this);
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

		// Reloading on every start picks up imports and deletions made while the screen was
		// hidden.
		updateViewList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the helper also closes mDb, which onStart obtained from it.
		if (mDBHelper != null) mDBHelper.close();
	}

	@Override
	public void onSwipe(int[] positionList, SwipeDirection[] directionList) {

	}

	@Override
	public boolean hasActions(int position, SwipeDirection direction) {
		if(direction.isLeft()) return true;
		if(direction.isRight()) return true;
		return false;
	}

	@Override
	public boolean shouldDismiss(int position, SwipeDirection direction) {
		return direction == SwipeDirection.DIRECTION_NORMAL_LEFT;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_database, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int idItem = item.getItemId();
		switch (idItem){
			// Point rows are deleted before list rows, and the list is reloaded after the checks
			// are cleared.
			case R.id.ItemDelAll:
				dbDelAll();
				clearSelection();
				updateViewList();
				return true;
			case R.id.ItemSelectAll:
				arraySelectNumber.clear();
				arraySelectString.clear();
				arraySelectIndex.clear();
				idSelectTrack.clear();
				// Checks every row and rebuilds the selection lists in position order, matching
				// what the click listener would collect.
				for (int i = 0; i < listTracks.getCount(); i++) {
					listTracks.setItemChecked(i, true);

					arraySelectNumber.add(ReadActivity.parserNumberTrek((String) listTracks.getItemAtPosition(i)));
					arraySelectString.add((String) listTracks.getItemAtPosition(i));
					idSelectTrack.add(id_track.get(i));
				}
				return true;
			case R.id.ItemCancelAll:
				arraySelectNumber.clear();
				arraySelectString.clear();
				arraySelectIndex.clear();
				idSelectTrack.clear();
				for (int i = 0; i < listTracks.getCount(); i++) {
					listTracks.setItemChecked(i, false);
				}
				return true;
			case R.id.ItemExport:
				// This path does not check the selection: with nothing checked, exportDBacces
				// writes no files but still shows its dialog.
				openDirectory(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void clearSelection() {
		listTracks.clearChoices();
		arraySelectNumber.clear();
		arraySelectString.clear();
		arraySelectIndex.clear();
		idSelectTrack.clear();
	}

	/**
	 * Empties both tables and returns the number of deleted "list" rows.
	 */
	private int dbDelAll(){
		mDb.delete("point", null, null);
		int delCount = mDb.delete("list", null, null);
		updateViewList();
		return delCount;
	}

	public void btn_del(View view) {
		String s = getString(R.string.msg_delete_db);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through one of its buttons; "No" leaves
		// everything unchanged.
		builder.setCancelable(false).setMessage(s)
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For each selected track, its points are deleted first and then its list
						// row. The choices and the selection are then cleared, because the positions
						// no longer match the reloaded list.
						if(idSelectTrack.size() > 0) {
							for(int i = 0; i < idSelectTrack.size(); i++){
								int idPoint = idSelectTrack.get(i);
								// Points are matched by their id_list column and the track by its
								// id; both values come from id_track, so they are database
								// integers.
								mDb.delete("point", "id_list = " + idPoint, null);
								mDb.delete("list", "id = " + idPoint, null);
							}
							clearSelection();
							updateViewList();
						}
					}
				});
						AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void btn_OpenFile(View view){
		// Starts the import flow; the chosen files come back under OPEN_MULTI_FILES.
		openMultiFiles(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
	}

	public void btn_export(View view) {
		// The export picker opens only when at least one track is checked.
		if(idSelectTrack.size() > 0)
			openDirectory(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
	}

	public void btn_open(View view) {
		if(idSelectTrack.size() > 0) {
			Intent intent = new Intent(getBaseContext(), TrackActivity.class);
			// The whole id list goes as one extra under "ID_TRACK", so TrackActivity receives
			// every checked track at once.
			intent.putExtra("ID_TRACK", idSelectTrack);
			startActivity(intent);
		}
	}

	public void btn_join(View view) {

	}

	public void openMultiFiles(Uri pickerInitialUri) {
		// Accepts any MIME type and allows several documents; the ".track" extension is checked
		// later, in OpenFile.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		startActivityForResult(intent, OPEN_MULTI_FILES);
	}

	public void openDirectory(Uri pickerInitialUri) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// EXTRA_INITIAL_URI only suggests where the tree picker starts; the user may choose any
		// folder.
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
		startActivityForResult(intent, OPEN_FOLDER);
	}

	private void createFile(Uri pickerInitialUri, String fileName) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		// The suggested name gets ".track" appended; the result arrives as CREATE_FILE and writes
		// the track in idTrackWriteFile.
		intent.putExtra(Intent.EXTRA_TITLE, fileName + ".track");
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

		startActivityForResult(intent, CREATE_FILE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == CREATE_FILE && resultCode == Activity.RESULT_OK) {
			if (resultData != null) {
				writeFileTrack(resultData.getData(), idTrackWriteFile);
			}

		}else if (requestCode == OPEN_FOLDER && resultCode == Activity.RESULT_OK) {
			exportDBacces(resultData.getData());
		}
		else if (requestCode == OPEN_MULTI_FILES && resultCode == Activity.RESULT_OK) {
			if (resultData != null){
				// A multi-document pick returns its URIs in ClipData; a single pick may return
				// only getData, which is handled as a one-item list.
				ClipData clipData = resultData.getClipData();
				ArrayList<Uri> listUri = new ArrayList<Uri>();
				if(clipData == null)
					listUri.add(resultData.getData());
				else {
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						Uri uri = item.getUri();
						Log.i("Path:", "" + item.toString());

						listUri.add(uri);
					}
				}
				try {
					if(listUri.size() > 0) {
						// TrackActivity opens only when every chosen file was processed without
						// error and at least one of them was a ".track" file that got inserted.
						if(OpenFile(listUri)) {
							if(listID.size() > 0){
								Intent intent = new Intent(getBaseContext(), TrackActivity.class);
								intent.putExtra("ID_TRACK", listID);
								startActivity(intent);
							}
						}
					}
				} catch (Exception ex) {
				ex.getMessage();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Чтение текстовой строки из файла по URI.
	 *
	 * @param uri The URI of the file to open.
	 */
	private String readTextFromUri(Uri uri) throws IOException {
		// Lines are joined without separators; JSON parsing tolerates this because raw line breaks
		// can only appear as whitespace between tokens.
		StringBuilder stringBuilder = new StringBuilder();
		try (InputStream inputStream = getContentResolver().openInputStream(uri);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Imports each URI whose path extension starts with "track"; other URIs are skipped without
	 * error. All points of a file are parsed before anything is inserted, so a file that fails to
	 * parse adds no rows. Returns false at the first failing file; files before it stay imported
	 * and their ids remain in listID.
	 */
	private boolean OpenFile(ArrayList<Uri> listUris){
		String name;
		listID.clear();

		for(int i = 0; i < listUris.size(); i++) {
			Uri fileUri = listUris.get(i);

			final String filePath = fileUri.getPath();
			// Takes the text after the last dot, e.g. "/x/run.track" gives "track"; a path with no
			// dot yields the whole path.
			String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
			if (ext.startsWith("track")) {
				try {
					ArrayList<String> arrMeas = new ArrayList<String>();
					ArrayList<String> arrNavigation = new ArrayList<String>();

					String jsonString = readTextFromUri(fileUri);
					JSONObject jsonObject = new JSONObject(jsonString);

					name = jsonObject.getString("name");
					JSONArray points = jsonObject.getJSONArray("points");
					for (int j = 0; j < points.length(); j++) {
						JSONObject p = points.getJSONObject(j);

						// optString returns "" for a missing key and "null" for an explicit JSON
						// null, so both end up as an empty field.
						String tr = p.optString("tr");
						if (tr.equals("null")) tr = "";

						String pt = p.optString("pt");
						if (pt.equals("null")) pt = "";

						String m = p.optString("m");
						if (m.equals("null")) m = "";

						String mt = p.optString("mt");
						if (mt.equals("null")) mt = "";

						String fl = p.optString("fl");
						if (fl.equals("null")) fl = "";

						String fp = p.optString("fp");
						if (fp.equals("null")) fp = "";

						String max = p.optString("max");
						if (max.equals("null")) max = "";

						String min = p.optString("min");
						if (min.equals("null")) min = "";

						String pb = p.optString("pb");
						if (pb.equals("null")) pb = "";

						String z = p.optString("z");
						if (z.equals("null")) z = "";

						String dp = p.optString("dp");
						if (dp.equals("null")) dp = "";

						String cr = p.optString("cr");
						if (cr.equals("null")) cr = "";

						String cdir = p.optString("cdir");
						if (cdir.equals("null")) cdir = "";

						String pdir = p.optString("pdir");
						if (pdir.equals("null")) pdir = "";

						String zdir = p.optString("zdir");
						if (zdir.equals("null")) zdir = "";

						String ph = p.optString("ph");
						if (ph.equals("null")) ph = "";

						String tz = p.optString("tz");
						if (tz.equals("null")) tz = "";

						String sat = p.optString("sat");
						if (sat.equals("null")) sat = "";

						String water = p.optString("water");
						if (water.equals("null")) water = "";

						String level = p.optString("level");
						if (level.equals("null")) level = "";

						String id = p.optString("id");
						if (id.equals("null")) id = "";

						String mdata = p.optString("mdata");

						String version = p.optString("version");

						// A missing or empty version becomes "RSPT1,"; "RSPT2" becomes "RSPT2,".
						// The comma separates it from the first field.
						if (version.length() > 0)
							version += ",";
						else
							version = "RSPT1,";

						// unknown versions are stored with the version prefix only
						String meas = version;
						if (version.startsWith("RSPT1")) {
							// Eighteen fields ending in "*", in the same order as parseMeasJSON's
							// RSPT1 branch reads them back.
							meas = version + m + "," + tr + "," + pt + "," + mt + "," + fl + "," + fp + "," + max + "," + min + "," + pb + ","
									+ z + "," + dp + "," + cr + "," + cdir + "," + pdir + "," + zdir + "," + ph + "," + tz + "," + sat + "*";
						} else if (version.startsWith("RSPT2")) {
							// Eight fields ending in "*"; e.g. version "RSPT2", m "5" and all
							// others empty give "RSPT2,5,,,,,,,*".
							meas = version + m + "," + tr + "," + pt + "," + water + "," + level + "," + dp + "," + tz + "," + sat + "*";
						} else if (version.startsWith("RSPT3")) {
							// RSPT3 adds a fixed "0", the id and the hex-encoded metadata after
							// sat, with no "*"; parseMeasJSON reads the same order back.
							meas = version + m + "," + tr + "," + pt + "," + water + "," + level + "," + dp + "," + tz + "," + sat + "," + "0"
									+ "," + id + "," + ascii2hex(mdata);
						}
						arrMeas.add(meas);

						JSONObject gprmc = null;
						if (p.has("gprmc")) {
							gprmc = p.getJSONObject("gprmc");
							// getString also accepts the numeric 1 that parseMeasJSON writes,
							// because it returns the number as the text "1".
							String IsValid = gprmc.getString("IsValid");
							String Latitude = gprmc.getString("Latitude");
							String Longitude = gprmc.getString("Longitude");
							String DateTime = gprmc.getString("DateTime");

							String UTC = "";
							String status = "V";
							String GPlat = "";
							String GPlng = "";
							String geoD = "";

							String navigation = "";

							// A navigation line is built only for a valid fix; otherwise the point
							// is stored with an empty navigation string.
							if (IsValid.equals("1")) {
								status = "A";
								// Takes hhmmss and ddmmyy for the GPRMC line from the fixed offsets of
								// the form parseMeasJSON writes, "2024-03-15T08:30:15Z". A shorter
								// DateTime throws StringIndexOutOfBoundsException, and the whole file
								// fails.
								UTC = DateTime.substring(11, 13) + DateTime.substring(14, 16) + DateTime.substring(17, 19);
								// Traced on "2024-03-15T08:30:15Z": UTC becomes "083015" and geoD
								// becomes "150324".
								geoD = DateTime.substring(8, 10) + DateTime.substring(5, 7) + DateTime.substring(2, 4);
								GPlat = OpenFileActivity.convertLatitude(Latitude);
								GPlng = OpenFileActivity.convertLongitude(Longitude);
								// parseMeasJSON reads this line back by comma position: time is
								// field 1, the status field 2, latitude and its hemisphere fields
								// 3–4, longitude and its hemisphere fields 5–6, and the date field
								// 9.
								navigation = "GPRMC," + UTC + "," + status + "," + GPlat + "," + GPlng + ",,," + geoD + ",,*6A";
							}
							arrNavigation.add(navigation);
						} else arrNavigation.add(""); // a point without gprmc has no navigation
					}

					// The track row is inserted first so that its new row id can link each point
					// through id_list.
					long newIDlist = InsertToList(name);
					for (int k = 0; k < arrMeas.size(); k++) {
						InsertToPoint(newIDlist, arrMeas.get(k), arrNavigation.get(k));
					}
					listID.add((int) newIDlist);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	private long InsertToList(String strLabel) {
		ContentValues cv = new ContentValues();
		// Imported tracks always get number 1; insert returns the new row id, or -1 if the insert
		// fails.
		cv.put("number", 1);
		cv.put("string", strLabel);
		long rowID = mDb.insert("list", null, cv);
		return rowID;
	}

	private long InsertToPoint(long idTrack, String meas, String navigation) {
		ContentValues cv = new ContentValues();
		cv.put("id_list", idTrack);
		cv.put("meas", meas);
		try{
			cv.put("navigation", navigation);
		} catch (Exception e) {
			cv.put("navigation", "");
		}

		long rowID = mDb.insert("point", null, cv);
		return rowID;
	}

	/**
	 * Collects each table row's first cell as a "#L" key and its second cell as a "#D" value, each
	 * converted by Track.StringToHexArray, and skips empty cells. dec_hex2ascii reverses this
	 * form. A row with fewer than two cells makes child() throw, and OpenFile then fails that
	 * file.
	 */
	private String ascii2hex(String xml) {
		String out = "";
		Document doc = Jsoup.parse(xml);
		Elements metaElements = doc.select("tr");
		Log.d("InsertDB", "metaElements: " + metaElements);
		for (int i = 0; i < metaElements.size(); i++) {
			Element el1 = metaElements.get(i).child(0);
			Element el2 = metaElements.get(i).child(1);
			String key = el1.text();
			if (key.length() > 0) {
				out += "#L" + Track.StringToHexArray(key);
				Log.d("InsertDB", "out: " + out);
			}
			String value = el2.text();
			if (value.length() > 0) {
				out += "#D" + Track.StringToHexArray(value);
				Log.d("InsertDB", "out: " + out);
			}
		}
		/*
			<tr>
				<td>Key 1</td>
				<td>Key data 1</td>
			</tr>
		 */
		return out;
	}


	/**
	 * Writes {"name", "points"} JSON for one track to a document opened in "w" mode. The name is
	 * the text after the last '/' of the URI path, e.g. "/a/b.track" gives "b.track".
	 */
	private void writeFileTrack(Uri uri, long idTrackToWrite){
		JSONObject json = null;
		try {
			File file = new File(uri.getPath());
			ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "w");
			FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());

			try {
				json = new JSONObject();
				json.put("name", file.getName());

				JSONArray points = new JSONArray();
				// The id is bound as a query argument, and column 2 (meas) and column 3
				// (navigation) of each point are read below.
				Cursor cursor_point = mDb.rawQuery("SELECT * FROM point WHERE id_list = ?", new String[]{Long.toString(idTrackToWrite)});

				// A track with no points returns here; the finally block still closes both
				// streams, leaving the created document empty.
				if (cursor_point.getCount() < 1) {
					cursor_point.close();
					return;
				}
				cursor_point.moveToFirst();
				while (!cursor_point.isAfterLast()) {
					points.put(parseMeasJSON(cursor_point.getString(2), cursor_point.getString(3)));
					cursor_point.moveToNext();
				}
				cursor_point.close();

				json.put("points", points);
				// Android's default charset is UTF-8, so the JSON text is written as UTF-8.
				fos.write(json.toString().getBytes());
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				fos.close();
				pfd.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private JSONObject parseMeasJSON(String meas, String navigation) {
		/** Parse navigation: 1 */
		String time = "", dateTime = "";
		double lat = 0, lng = 0;
		boolean valid = false;
		// The navigation string is read by comma position: tag, hhmmss time, status, latitude,
		// N/S, longitude, E/W, two skipped fields, ddmmyy date and two more skipped fields.
		// Missing fields stay empty.
		SimpleStringSplitter splitter_gps = new SimpleStringSplitter(',');
		splitter_gps.setString(navigation);

		String row_gprmc = "";
		if(splitter_gps.hasNext()) row_gprmc = splitter_gps.next();
		if(splitter_gps.hasNext()) time = splitter_gps.next();
		if(splitter_gps.hasNext()) valid = splitter_gps.next().startsWith("A");
		String latitude = "";
		if(splitter_gps.hasNext()) latitude = splitter_gps.next();
		String n = "";
		if(splitter_gps.hasNext()) n =splitter_gps.next();
		String longitude = "";
		if(splitter_gps.hasNext()) longitude = splitter_gps.next();
		String e = "";
		if(splitter_gps.hasNext()) e = splitter_gps.next();

		if (valid) {
			// Latitude is in ddmm.mmmm form. Example "5545.1234": times 0.01 gives 55.451234, and
			// 55 + 0.451234 / 0.6 = 55.752057 degrees, negated for "S".
			lat = Location.convert(latitude) * 0.01;
			lat = (int) (lat) + (lat - (int) (lat)) / 0.6;
			if (n.equals("S")) {
				lat = -lat;
			}

			lng = Location.convert(longitude) * 0.01;
			lng = (int) (lng) + (lng - (int) (lng)) / 0.6;
			if (e.equals("W"))
				lng = -lng;
		}

		// These two positions hold speed and course in the NMEA RMC layout; they are not exported.
		if(splitter_gps.hasNext()) splitter_gps.next();
		if(splitter_gps.hasNext()) splitter_gps.next();

		String utc_date = "";
		if(splitter_gps.hasNext()) utc_date = splitter_gps.next();
		// Date "150324" with time "083015" gives "2024-03-15T08:30:15Z". When a date is present,
		// time must have at least six characters.
		if (utc_date.length() > 0)
			dateTime = "20" + utc_date.substring(4) + "-" + utc_date.substring(2, 4) + "-" + utc_date.substring(0, 2) + "T" + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6) + "Z";

		if(splitter_gps.hasNext()) splitter_gps.next();
		if(splitter_gps.hasNext()) splitter_gps.next();
		/** END navigation: 1 */

		/** Parse measurements: 2 */

		SimpleStringSplitter splitter = new SimpleStringSplitter(',');
		splitter.setString(meas);

		// Each next() takes one field in the order OpenFile wrote them; a version other than
		// RSPT1, RSPT2 or RSPT3 makes the method return null.
		String version = splitter.next();

		if (version.equals("RSPT1")) {
			String m = splitter.next();
			String tr = splitter.next();
			// Empty fields become the text "null", which OpenFile maps back to an empty string, so
			// empties survive an export and re-import.
			if (tr.length() == 0) tr = "null";
			String pt = splitter.next();
			if (pt.length() == 0) pt = "null";
			String mt = splitter.next();
			if (mt.length() == 0) mt = "null";
			String fl = splitter.next();
			String fp = splitter.next();
			String max = splitter.next();
			if (max.length() == 0) max = "null";
			String min = splitter.next();
			if (min.length() == 0) min = "null";
			String pb = splitter.next();
			if (pb.length() == 0) pb = "null";
			String z = splitter.next();
			if (z.length() == 0) z = "null";

			String dp = splitter.next();
			if (dp.length() == 0) dp = "null";

			String cr = splitter.next();
			if (cr.length() == 0) cr = "null";
			String cdir = splitter.next();
			String pdir = splitter.next();
			String zdir = splitter.next();

			String ph = splitter.next();
			if (ph.length() == 0) ph = "null";
			String tz = splitter.next();
			if (tz.length() == 0) tz = "null";
			else tz = Integer.toString(Integer.parseInt(tz));
			String sat = splitter.next();
			// sat is the last field and carries the "*" terminator, which is cut off; a sat field
			// without "*" makes substring throw.
			sat = sat.substring(0, sat.indexOf("*"));
			if (sat.length() == 0) sat = "null";

			try {
				JSONObject jsonMeas = new JSONObject();
				jsonMeas.put("tr", tr);
				jsonMeas.put("pt", pt);
				jsonMeas.put("m", m);
				jsonMeas.put("mt", mt);
				jsonMeas.put("fl", fl);
				jsonMeas.put("fp", fp);
				jsonMeas.put("max", max);
				jsonMeas.put("min", min);
				jsonMeas.put("pb", pb);
				jsonMeas.put("z", z);
				jsonMeas.put("dp", dp);
				jsonMeas.put("cr", cr);
				jsonMeas.put("cdir", cdir);
				jsonMeas.put("pdir", pdir);
				jsonMeas.put("zdir", zdir);
				jsonMeas.put("ph", ph);
				jsonMeas.put("tz", tz);
				jsonMeas.put("sat", sat);
				// IsValid is written as the number 1 or 0 and the coordinates as signed decimal
				// degrees; DateTime stays "" when there was no date.
				JSONObject jsonGprmc = new JSONObject();
				jsonGprmc.put("IsValid", valid ? 1 : 0);
				jsonGprmc.put("Latitude", lat);
				jsonGprmc.put("Longitude", lng);
				jsonGprmc.put("DateTime", dateTime);
				jsonMeas.put("gprmc", jsonGprmc);
				return jsonMeas;
			} catch (JSONException e1) {
				return null;
			}
		} else if (version.equals("RSPT2")) {
			String m = splitter.next();
			String tr = splitter.next();
			if (tr.length() == 0) tr = "null";
			String pt = splitter.next();
			if (pt.length() == 0) pt = "null";
			String water = splitter.next();
			if (water.length() == 0) water = "null";
			String level = splitter.next();
			if (level.length() == 0) level = "null";

			String dp = splitter.next();
			if (dp.length() == 0) dp = "null";

			String tz = splitter.next();
			if (tz.length() == 0) tz = "null";
			else tz = Integer.toString(Integer.parseInt(tz));
			String sat = splitter.next();
			sat = sat.substring(0, sat.indexOf("*"));
			if (sat.length() == 0) sat = "null";

			try {
				JSONObject jsonMeas = new JSONObject();
				// RSPT1 output has no "version" key, and OpenFile treats a missing version as
				// RSPT1; this branch writes the key so re-import picks the shorter layout.
				jsonMeas.put("version", "RSPT2");
				jsonMeas.put("m", m);
				jsonMeas.put("tr", tr);
				jsonMeas.put("pt", pt);
				jsonMeas.put("water", water);
				jsonMeas.put("level", level);
				jsonMeas.put("dp", dp);
				jsonMeas.put("tz", tz);
				jsonMeas.put("sat", sat);

				JSONObject jsonGprmc = new JSONObject();
				jsonGprmc.put("IsValid", valid ? 1 : 0);
				jsonGprmc.put("Latitude", lat);
				jsonGprmc.put("Longitude", lng);
				jsonGprmc.put("DateTime", dateTime);
				jsonMeas.put("gprmc", jsonGprmc);
				return jsonMeas;
			} catch (JSONException e1) {
				return null;
			}
		} else if (version.equals("RSPT3")) {
			String m = splitter.next();
			String tr = splitter.next();
			if (tr.length() == 0) tr = "null";
			String pt = splitter.next();
			if (pt.length() == 0) pt = "null";

			String water = splitter.next();
			if (water.length() == 0) water = "null";
			String level = splitter.next();
			if (level.length() == 0) level = "null";

			String dp = splitter.next();
			if (dp.length() == 0) dp = "null";

			String tz = splitter.next();
			if (tz.length() == 0) tz = "null";
			else tz = Integer.toString(Integer.parseInt(tz));
			String sat = splitter.next();
			// RSPT3 strings built by OpenFile have no "*" after sat, so nothing is cut here.
			if (sat.length() == 0) sat = "null";

			// skip the fixed "0" field
			splitter.next();

			String mdata = "";
			// the id field decides whether the metadata field is read
			if (splitter.next().length() > 1) mdata = splitter.next();

			// A trailing "*" is removed only when it is not the first character.
			int icount = mdata.indexOf("*");
			if (icount > 0)
				mdata = mdata.substring(0, icount);
			mdata = dec_hex2ascii(mdata);
			try {
				JSONObject jsonMeas = new JSONObject();
				jsonMeas.put("version", "RSPT2");
				jsonMeas.put("m", m);
				jsonMeas.put("tr", tr);
				jsonMeas.put("pt", pt);
				jsonMeas.put("water", water);
				jsonMeas.put("level", level);
				jsonMeas.put("dp", dp);
				jsonMeas.put("tz", tz);
				jsonMeas.put("sat", sat);
				jsonMeas.put("mdata", mdata);

				JSONObject jsonGprmc = new JSONObject();
				jsonGprmc.put("IsValid", valid ? 1 : 0);
				jsonGprmc.put("Latitude", lat);
				jsonGprmc.put("Longitude", lng);
				jsonGprmc.put("DateTime", dateTime);
				jsonMeas.put("gprmc", jsonGprmc);
				return jsonMeas;
			} catch (JSONException e1) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Rebuilds an HTML key/value table from the "#L…#D…" form made by ascii2hex. Every 4 hex
	 * digits form one 16-bit code that is emitted as a numeric entity. For example "#L0041#D0042"
	 * becomes "<table><tr><td>&#65;</td><td>&#66;</td></tr></table>".
	 */
	private String dec_hex2ascii(String mdata)
	{
		String out = "";
		int len;
		int Domain = 0; // - 0 - no data, 1 - Domain L, 2 - Domain D


		len = mdata.length();
		if (len == 0) return "";

		// A leading '#' produces an empty first token, which matches neither prefix and is skipped
		// by the continue.
		SimpleStringSplitter strTok = new SimpleStringSplitter('#');
		strTok.setString(mdata);

		while(strTok.hasNext()) {
			String s = strTok.next();
			if (s.startsWith("L")) {
				// A new key closes the previous row. After a key with no value, an empty value
				// cell is added first so that every row keeps two cells.
				if (Domain == 0) out += "<table><tr><td>"; // Start with Domain L
				else if (Domain == 1) out += "</td><td></td></tr><tr><td>"; // Lost data D
				else if (Domain == 2) out += "</td></tr><tr><td>"; // End Domain D
				Domain = 1;
			} else if (s.startsWith("D")) {
				// A value with no preceding key gets an empty key cell, so every row still has two
				// cells.
				if (Domain == 0) out += "<table><tr><td></td><td>"; // Start with Domain D
				else if (Domain == 1) out += "</td><td>"; // End Domain L
				else if (Domain == 2) out += "</td></tr><tr><td></td><td>"; // Lost data L
				Domain = 2;
			}
			else
				continue;

			String withoutPrefix = s.substring(1);
			while(withoutPrefix.length() > 0) {
				// Each segment after the prefix must hold a multiple of four hex digits, otherwise
				// substring throws on the last piece.
				String hexToConvert = withoutPrefix.substring(0,4);

				// The two decoded bytes are combined with the first as the high byte. The 0xFF
				// mask keeps each byte in 0..255, so bytes 0x04 and 0x1F give 1055 and "&#1055;".
				int iCode = Track.hexToByteArray(hexToConvert)[0] & 0xFF;
				iCode = iCode << 8;
				iCode += Track.hexToByteArray(hexToConvert)[1] & 0xFF;
				withoutPrefix = withoutPrefix.substring(4);
				out += "&#" + iCode + ";";
			}
		}

		// Closes the last open row; a trailing key gets an empty value cell.
		if (Domain != 0) {
			if (Domain == 1) out += "</td><td></td></tr></table>";
			else if (Domain == 2) out += "</td></tr></table>";
		}

		return out;
	}

	/**
	 * For each checked id, creates "<label>.track" in the chosen tree folder and writes the track
	 * into it, then shows the folder in a dialog.
	 */
	public void exportDBacces(Uri uri){
		File dirBase = new File(uri.getPath());

		for(int i = 0; i < idSelectTrack.size(); i++){
			long id = idSelectTrack.get(i);
			// In SQLite "==" is the same as "="; the id must exist, otherwise getString on the
			// empty cursor throws.
			Cursor cursor_list = mDb.rawQuery("SELECT string FROM list WHERE id == ?", new String[]{Integer.toString((int) id)});
			cursor_list.moveToFirst();

			String filename = cursor_list.getString(0);
			// Example label "Run 12:30/05" becomes "Run 12-30 05.track".
			filename = filename.replace("/", " ");
			filename = filename.replace(":", "-");
			filename = filename + ".track";
			cursor_list.close();

			DocumentFile docDirFile = DocumentFile.fromTreeUri(this, uri);
			DocumentFile newDocFile = docDirFile.createFile("*/*", filename);

			writeFileTrack(newDocFile.getUri(), idSelectTrack.get(i));
		}

		String showPath = dirBase.getPath();
		// Shows the part after the first ':' with a leading '/', e.g. a path
		// "/tree/primary:Download" is shown as "/Download"; with no ':' the whole path is kept.
		showPath = showPath.substring(showPath.indexOf(":")+1);
		String s = getString(R.string.msg_export) + ": \n" + "/" + showPath;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setMessage(s)
				.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
