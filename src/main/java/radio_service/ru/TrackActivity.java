/*
 * Shows one or more recorded tracks from the local SQLite database in two ways: as markers and
 * polylines on a GoogleMap, and as GraphView series of the measurement chosen in a spinner. The
 * user can select and delete points, join or rename tracks, and navigate to a chosen point with
 * GPS and the rotation sensor. onStart opens mDb. onMapReady then loads every segment of every
 * track id in the ID_TRACK extra, and getDataBase runs each record through parseMeas into the
 * shared measurement arrays before drawing it. Because those arrays hold only the segment loaded
 * last, every selection path reloads the selected segment through getDataBaseValueY before reading
 * them.
 */
package radio_service.ru;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.icu.text.SimpleDateFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback, SensorEventListener {
    /**
     * Log tag used by the marker-click, parsing and sensor log lines below.
     */
    private static final String TAG = "ContentValues";
    /**
     * Private preferences file and key that store the map type position picked in spinnerTypeMap;
     * onCreate reads it back and each spinner selection overwrites it.
     */
    public static final String APP_PREFERENCES = "settingsMAP";
    public static final String APP_PREFERENCES_MAP = "typeMAP";
    private SharedPreferences mSettings;
    /**
     * visMap, visButMap and visGraph hold View visibility constants read from saved state and
     * applied in onMapReady. Without saved state they stay 0, which equals View.VISIBLE, so map,
     * map button and graph all show on a first launch.
     */
    int visMap, visButMap, visGraph, id_track, typeMAP;
    /**
     * Position in spinnerTypeMeas of the measurement drawn on the graph; it is saved with the
     * instance state and passed to every reload so the spinner and graph agree.
     */
    int typeMeas = 0;
    /**
     * Filled from the ID_TRACK extra; its size decides which menu item shows and whether the point
     * dialog offers deletion, and a join replaces its contents with the one new track id.
     */
    ArrayList<Integer> idSelectTrack = new ArrayList<>();//Массив idТреков в основной БД
    /**
     * One summary string per displayed track, built by getNameTrackDB and shown by adapterTracks
     * in the info dialog; delete, join and rename rebuild it.
     */
    public ArrayList<String> listT;
    /**
     * One polyline per loaded segment that had coordinates, kept so that deleting a point can
     * remove every line before the track is redrawn.
     */
    private ArrayList<Polyline> polylineList = new ArrayList<>();
    /**
     * One entry per loaded record across all segments, null where the record had no navigation
     * string; markerMetkaList runs parallel with the same indexes. A marker is matched to its
     * record through its tag "track,segment" and its z-index, not through its position in this
     * list.
     */
    private ArrayList<Marker> markerList;
    public CustomAdapterTracks adapterTracks;

    /**
     * marker is scratch for the marker being added; myMarker is the navigator arrow, tagged
     * "myMarker", created on the first GPS fix in navigator mode and removed when navigation is
     * cleared.
     */
    private Marker marker, myMarker;
    /**
     * The navigator draws its line and distance to this marker, and the location button appears
     * once it is set.
     */
    private Marker lastMarker;//Последний выбранный маркер

    /**
     * Line from the current position to lastMarker; each location update removes the old one and
     * adds a new one.
     */
    Polyline lineNavigator;
    /**
     * line gathers the coordinates of the segment being loaded; callers must assign a fresh
     * PolylineOptions before every getDataBase call, or the points of the previous segment would
     * join the next polyline. lineNav is rebuilt for every navigator update.
     */
    PolylineOptions line, lineNav;

    LatLngBounds bounds;
    /**
     * Collects every track coordinate getDataBase sees; onMapReady builds bounds from it to frame
     * the camera on all tracks at once.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    private GoogleMap mMap;
    private ArrayList<String> markerMetkaList;

    ArrayAdapter<String> adapterTypeMeas;
    ArrayAdapter<CharSequence> adapterTypeMap;

    private Spinner spinnerTypeMap;
    private Spinner spinnerTypeMeas;
    ListView listInfo;

    GraphView graph;
    /**
     * addGraphTrack replaces seriesPoint and seriesPointSelect for every segment it draws, and
     * setSelectPoint fills the newest instances with the one selected point; seriesPointPlus and
     * seriesPointMinus hold the coloured sign dots.
     */
    PointsGraphSeries<DataPoint> seriesPoint = new PointsGraphSeries<>();
    PointsGraphSeries<DataPoint> seriesPointPlus = new PointsGraphSeries<>();
    PointsGraphSeries<DataPoint> seriesPointMinus = new PointsGraphSeries<>();
    PointsGraphSeries<DataPoint> seriesPointSelect = new PointsGraphSeries<>();
    LineGraphSeries<DataPoint> series;

    boolean isMaxSignal = false;

    /**
     * Copy of the measurement array chosen by SelectTypeMeas from the spinner text. Its indexes
     * are record indexes in the loaded segment, with null where the value was empty; graph series,
     * selected point and marker titles all read from it.
     */
    ArrayList<Double> measSignal = new ArrayList<>();
    /**
     * maxSignal, metkaSignal and the other measurement arrays get one entry per record that has
     * the field in its layout, with null when the field is empty, so their indexes count records.
     */
    ArrayList<Double> maxSignal = new ArrayList<>();
    ArrayList<Double> minSignal = new ArrayList<>();
    ArrayList<Double> sensorSignal = new ArrayList<>();
    ArrayList<Double> glubinaSignal = new ArrayList<>();
    ArrayList<Double> currentSignal = new ArrayList<>();
    ArrayList<Double> phasaSignal = new ArrayList<>();
    ArrayList<Integer> polarSignal = new ArrayList<>();
    /**
     * 1 for a "+" sign field, 0 for "-", -1 for anything else; only RSPT1 records add entries, so
     * it can be shorter than measSignal.
     */
    ArrayList<Integer> napravSignal = new ArrayList<>();
    /**
     * Text for the point info dialog, one entry per parsed record whatever its device name, so its
     * indexes follow the records of the loaded segment.
     */
    ArrayList<String> nameSignal = new ArrayList<>();
    /**
     * Point-table ids (column 0) in record order, added by the loaders before parseMeas; the info
     * dialog deletes a point by the id at the selected index.
     */
    ArrayList<Integer> idSignal = new ArrayList<>();
    /**
     * null for an empty field; a value starting with "!" turns the record's marker green and adds
     * a "!" line to its info text.
     */
    ArrayList<String> metkaSignal = new ArrayList<>();

    /**
     * List of TYPE_ORIENTATION sensors. Only its size is read: empty means the GPS bearing turns
     * the navigator arrow and a warning dialog appears, and non-empty means onSensorChanged turns
     * it.
     */
    List<Sensor> sensors;
    float[] mGravity;
    float[] mRotationVector;
    private SensorManager mSensorManager;
    Sensor accelerometer, rotationVectorSensor, sensorCompas;
    /**
     * degree is the latest rounded azimuth and degree_old the azimuth last applied to the arrow,
     * so changes of 5 degrees or less leave the arrow as it is.
     */
    float degree = 0, degree_old = 0;
    /**
     * Navigator mode: location updates move the arrow, line and distance text only while it is
     * true; it is saved with the instance state and restarts the navigator after recreation.
     */
    boolean NAVIGATOR = false;
    /**
     * myLatLngOld is the reference point for the GPS bearing and advances only after a move of
     * more than 0.001 degree in latitude or longitude, about a hundred metres of latitude, so
     * jitter does not swing the arrow.
     */
    LatLng myLatLng, myLatLngOld;
    private LocationManager locationManager;
    LocationManager LM;
    /**
     * Static GPS-provider state written by checkLocationServiceEnabled; clickNavigator proceeds
     * only when it is true.
     */
    public static boolean geolocationEnabled;
    ImageButton imageButtonMyLocation, imageButtonClearNavigation;
    TextView textViewDistance;
    Button buttonViewGraph, buttonViewMap;

    /**
     * Fixed language tag that onCreate, onResume and onConfigurationChanged force into the default
     * locale and the resource configuration.
     */
    public static String lang = "en-US";
    Locale locale;

    /**
     * Fed by the graph's touch listener. A long press opens the info dialog for the selected
     * point, and reading nameSignal and idSignal at selectPoint works because every selection
     * reloads the selected segment into those arrays. A double tap fits the viewport to all
     * series.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        public void onLongPress(MotionEvent e) {
            Log.d("", "Longpress detected");
            if(selectPoint > -1 && nameSignal.get(selectPoint).length() > 1) showInfoPoint(nameSignal.get(selectPoint), idSignal.get(selectPoint));
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Takes the highest x and y over every series on the graph. Example: series whose
            // highest points are x 40 and y 50 give an x range of 0 to 40 and a y range of 0 to
            // 60.
            double maxX = 0;
            double maxY = 0;
            int numberSeries = graph.getSeries().size();
            for (int i= 0; i < numberSeries;i++) {
                double mMaxX = graph.getSeries().get(i).getHighestValueX();
                double mMaxY = graph.getSeries().get(i).getHighestValueY();
                if(maxX < mMaxX) maxX = mMaxX;
                if(maxY < mMaxY) maxY = mMaxY;
            }

            graph.getViewport().setMinX(0);
            graph.getViewport().setMaxX(maxX);
            graph.getViewport().setMinY(0);
            graph.getViewport().setMaxY(maxY + maxY*0.2);//Добавим 20% сверху

            // Manual bounds keep these limits instead of letting the graph autoscale, and the
            // scalable flags keep pinch zoom working afterwards.
            graph.getViewport().setYAxisBoundsManual(true);
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setScalable(true);
            graph.getViewport().setScalableY(true);
            return super.onDoubleTap(e);
        }
    });

    /**
     * Set once any loaded record carried a navigation string; without it setViewMap and onMapReady
     * never make the map visible and hide its controls.
     */
    boolean isNavigationData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces the "en-US" locale into the base resources before the layout inflates, so strings
        // load in that language.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        lang = "en-US";
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_track);

        setTitle(getString(R.string.name_activityTrack));

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // Stored map type position, default 0 (hybrid); setTypeMap applies it once onMapReady has
        // the map.
        typeMAP = mSettings.getInt(APP_PREFERENCES_MAP, 0);

        imageButtonMyLocation = findViewById(R.id.imageButtonMyLocation);
        imageButtonClearNavigation = findViewById(R.id.imageButtonCancel);
        textViewDistance = findViewById(R.id.textViewDistance);
        buttonViewGraph = findViewById(R.id.buttonViewGraph);
        buttonViewMap = findViewById(R.id.buttonViewMap);

        //Получаем номера треков из основной БД
        Intent intent = getIntent();
        // ID_TRACK must carry a list with at least one track id; the first becomes id_track until
        // the loaders overwrite it.
        idSelectTrack = (ArrayList<Integer>) intent.getSerializableExtra("ID_TRACK");
        id_track = idSelectTrack.get(0);//номер первого трека

        //Отображаем треки на MAP
        listT = new ArrayList<>();
        // Adapter over listT; the list stays empty until onMapReady fills it, and the info menu
        // item shows it.
        adapterTracks = new CustomAdapterTracks(this, android.R.layout.simple_list_item_1, listT);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // All loading starts in onMapReady, which reads mDb, so the database opened in onStart has
        // to be ready by then.
        mapFragment.getMapAsync(this);
        markerList = new ArrayList<>();
        markerMetkaList = new ArrayList<>();

        graph = findViewById(R.id.graph);
        // Passes every touch on the graph to gestureDetector for the long press and double tap
        // handling.
        graph.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        //Выбор Картами
        spinnerTypeMap = findViewById(R.id.spinerTypeMap);
        adapterTypeMap = ArrayAdapter.createFromResource(this, R.array.arrayTypeMap, R.layout.spinner);
        adapterTypeMap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTypeMap.setAdapter(adapterTypeMap);
        spinnerTypeMap.setSelection(typeMAP);
        // Applies the chosen map type at once and stores the position, so the next start opens
        // with the same type.
        spinnerTypeMap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTypeMap(position);

                //Запишем преференцию
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt(APP_PREFERENCES_MAP, position);
                editor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //Выбор Графиком
        stringList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.arrayTypeMeas)));
        spinnerTypeMeas = findViewById(R.id.spinerTypeMeas);
        adapterTypeMeas = new ArrayAdapter<>(this, R.layout.spinner, stringList);
        adapterTypeMeas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTypeMeas.setAdapter(adapterTypeMeas);
        spinnerTypeMeas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Stores the position before rebuilding, because updateGraph restores the selected
                // point with this.typeMeas.
                typeMeas = position;
                updateGraph(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // onSensorChanged only reacts to TYPE_ROTATION_VECTOR events.
        rotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Used only as a test for a compass, through the size of this list.
        sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION );
    }

    List<String> stringList;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the forced locale after a configuration change, as onCreate does at startup.
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    SharedPreferences sharedPreferences;

    @Override
    protected void onResume() {
        super.onResume();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        lang = "en-US";
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);

        // Listeners are registered here and dropped in onPause, so sensor events arrive only while
        // the activity is in the foreground.
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LM is the manager clickNavigator used when it registered locationListener, so a non-null
        // listener implies LM is set.
        if (locationListener != null) LM.removeUpdates(locationListener);
        if (mDBHelper != null) mDBHelper.close();
    }

    /**
     * Initial great-circle bearing from the first point to the second, in degrees clockwise from
     * north in the range 0 to 360. Example: from (0,0) to (0,1) y is positive and x is 0, so atan2
     * gives 90, east. The navigator uses it as the heading of movement when no compass exists.
     */
    private float bearingBetweenLocations(LatLng latLng1,LatLng latLng2) {
        float bearing;
        double PI = 3.14159;
        double lat1 = latLng1.latitude * PI / 180;
        double long1 = latLng1.longitude * PI / 180;
        double lat2 = latLng2.latitude * PI / 180;
        double long2 = latLng2.longitude * PI / 180;

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        bearing = (float) Math.atan2(y, x);

        bearing = (float) Math.toDegrees(bearing);
        // atan2 yields -180 to 180; adding 360 and taking the remainder maps -90 to 270 and leaves
        // 90 at 90.
        bearing = (bearing + 360) % 360;

        return bearing;
    }

    /**
     * Position 0 is hybrid and 1 normal; other positions change nothing. Before the map is ready
     * nothing happens, and onMapReady applies typeMAP itself.
     */
    private void setTypeMap(int position){
        switch (position) {
            case 0:
                if(mMap != null)mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 1:
                if(mMap != null)mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    /**
     * Copies one source array into measSignal, nulls included, so indexes stay record indexes.
     * Text that matches none of meas1 to meas6 leaves measSignal empty, and the loaders then draw
     * no series for the segment. The min, sensor, current and phase arrays are filled only by
     * RSPT1 records, so for other devices the copy comes out shorter or empty.
     */
    private void SelectTypeMeas(String meas) {
        measSignal.clear();
        if (meas.equals(getString(R.string.meas1))) {//Уровень сигнала
            for (int i = 0; i < maxSignal.size(); i++) {
                if(maxSignal.get(i) != null) measSignal.add(maxSignal.get(i));//сначала максимум
                else measSignal.add(null);//сначала максимум
            }
        } else if (meas.equals(getString(R.string.meas2))) {//Минимум сигнала
            for (int i = 0; i < minSignal.size(); i++) {
                measSignal.add(minSignal.get(i));
            }
        } else if (meas.equals(getString(R.string.meas3))) {//Уровень ВОЛС
            for (int i = 0; i < sensorSignal.size(); i++) {
                measSignal.add(sensorSignal.get(i));
            }
        } else if (meas.equals(getString(R.string.meas4))){//Глубина
            for (int i = 0; i < glubinaSignal.size(); i++) {
                measSignal.add(glubinaSignal.get(i));
            }
        } else if (meas.equals(getString(R.string.meas5))) {//Ток
            for (int i = 0; i < currentSignal.size(); i++) {
                measSignal.add(currentSignal.get(i));
            }
        } else if (meas.equals(getString(R.string.meas6))){//Фаза Кабеля
            for (int i = 0; i < phasaSignal.size(); i++) {
                measSignal.add(phasaSignal.get(i));
            }
        }
    }

    //Обновления грaфика (вызывается спиннером или кликом на map)
    private void updateGraph(int typeMeas) {
        // Rebuilds the graph from the database for every segment of every track. Since loading
        // leaves the arrays holding the last segment, the selected segment is then reloaded by
        // getDataBaseValueY, using idRestore and numberRestore, before the selection is marked.
        graph.removeAllSeries();//Удаляем все линии и точки
        for(int i = 0; i < idSelectTrack.size(); i++) {//Перебираем все треки
            id_track = idSelectTrack.get(i);//Номер трека из основной БД

            // list.number is the count of segments in a track; segment k holds the point rows
            // whose number is k, so the inner loop visits them in order.
            Cursor cursor = mDb.rawQuery("SELECT number FROM list WHERE id == ?", new String[]{Integer.toString(id_track)});//Получаем KoE выбраного Таблицы (количество точек)
            cursor.moveToFirst();
            int number = cursor.getInt(0);//Номер таблици
            cursor.close();

            for(int k = 0; k < number; k++) {//Перебор по количеству точек каждого трека
                getDataBaseGraph(id_track, k, typeMeas);
            }
        }
        if(selectPoint > -1){
            DataPoint dataPointOld = getDataBaseValueY(idRestore, numberRestore, selectPoint, this.typeMeas);
            if(dataPointOld != null) {
                setSelectPoint(dataPointOld);//SetRedPoint
                setFocusMarkerSelect(idRestore, numberRestore, (float) dataPointOld.getY());//Установка фокуса на Маркер-ВЫБРАННАЯ ТОЧКА
            }
        }
    }

    /**
     * Two passes over the markers. The first resets every track marker to green (metka starting
     * with "!") or red and applies visibleMarker. The second finds the one whose tag and z-index
     * match track, segment and selectPoint, centres the camera on it, turns it azure, forces it
     * visible and shows y as its info title.
     */
    private void setFocusMarkerSelect(int id_track, int numberMapSelect, float y) {
        String value = Float.toString(y);//Отобразим уровень сигнала

        for(int a = 0; a < markerList.size(); a++) {
            if(markerList.get(a) != null) {
                String metka = markerMetkaList.get(a);
                if(metka != null && metka.startsWith("!")) markerList.get(a).setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                else markerList.get(a).setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                if(visibleMarker) markerList.get(a).setVisible(true);
                else markerList.get(a).setVisible(false);
            }
        }

        for(int i = 0; i < markerList.size(); i++) {//Поиск в массиве маркеров-треков
            if(markerList.get(i) != null) {

                // The tag is "track,segment" as written in getDataBase, so "12,3" yields track 12
                // and segment 3; the z-index holds the record index inside that segment.
                String extraData = (String) markerList.get(i).getTag();
                TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter(',');
                splitter2.setString(extraData);
                int id_track1 = Integer.valueOf(splitter2.next());
                int numberMapS = Integer.valueOf(splitter2.next());
                int numberMapPoint = (int) markerList.get(i).getZIndex();

                //Ищем БД
                if(id_track1 == id_track && numberMapS == numberMapSelect && numberMapPoint == selectPoint) {
                    //Нашли выбраный Маркер
                    LatLng latLng = markerList.get(i).getPosition();
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));//переместим камеру
                    //Отобразим уровень сигнала

                    if(spinnerTypeMeas.getSelectedItem().toString().equals(getString(R.string.meas3))){
                        if (napravSignal.size() > selectPoint) {//Точка + или -
                            if (napravSignal.get(selectPoint) == 1) value = "+" + value;//Точка телефона Красная
                            else if (napravSignal.get(selectPoint) == 0) value = "-" + value;
                        }
                    }

                    markerList.get(i).setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                    markerList.get(i).setVisible(true);
                    markerList.get(i).setTitle(value);
                    markerList.get(i).showInfoWindow();
                    lastMarker = markerList.get(i);
                    imageButtonMyLocation.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * null entries stand for records without coordinates and are skipped; the navigator arrow is
     * not in markerList and keeps its visibility.
     */
    private void setVisibleMarker(boolean visible){
        for (int i = 0; i < markerList.size(); i++) {
            if(markerList.get(i) != null)markerList.get(i).setVisible(visible);
        }
    }

    /**
     * Static, so the marker visibility chosen by a map click is shared by every instance in the
     * process; it is also saved and restored with the instance state.
     */
    static boolean visibleMarker = true;


    /**
     * Draws one segment as a line with round data points. Its title "track,segment" is what the
     * tap handler splits to find the segment again. A tap takes the x value as the record index,
     * reloads that segment through getDataBaseValueY, marks the point white and focuses the
     * matching map marker using the tapped y value.
     */
    private void setBlackPoints(int id_track, int numberPoint) {
        LineGraphSeries<DataPoint> series2 = new LineGraphSeries<>();

        series2.setColor(getColor(R.color.colorLineGraph));

        series2.setDrawDataPoints(true);
        series2.setDataPointsRadius(13);
        series2.setThickness(3);

        series2.setTitle(Integer.toString(id_track) + "," + Integer.toString(numberPoint));

        series2.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series s, DataPointInterface dp) {
                TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter(',');
                splitter2.setString(s.getTitle());
                int id_track1 = Integer.valueOf(splitter2.next());
                int numberMapS = Integer.valueOf(splitter2.next());
                numberRestore = numberMapS;
                idRestore = id_track1;

                int numberMap = (int) dp.getX();//номер точки
                float value = (float) (dp.getY());

                selectPoint = numberMap;

                DataPoint dataPointOld = getDataBaseValueY(id_track1, numberRestore, selectPoint, typeMeas);
                if(dataPointOld != null) setSelectPoint(dataPointOld);//SetRedPoint

                setFocusMarkerSelect(id_track1, numberMapS, value);
            }
        });

        // x is the record index and null values are skipped, so the line joins the neighbours of a
        // gap: values 5, null, 7 give the points (0,5) and (2,7).
        for (int i = 0; i < measSignal.size(); i++) {
            if(measSignal.get(i) != null) series2.appendData(new DataPoint(i, measSignal.get(i)), true, measSignal.size());
        }
        graph.addSeries(series2);
    }

    private void setRedPointPlus() {//Красные Точки если Фаза Сигнала +

        seriesPointPlus = new PointsGraphSeries<>();

        seriesPointPlus.setColor(Color.RED);
        seriesPointPlus.setShape(PointsGraphSeries.Shape.POINT);
        seriesPointPlus.setSize(9);

        for (int i = 0; i < measSignal.size(); i++) {
            // The bound check on napravSignal matters because only RSPT1 records fill it. A record
            // without a sensor value gets no dot.
            if(napravSignal.size() > i && napravSignal.get(i) == 1 && measSignal.get(i) != null) seriesPointPlus.appendData(new DataPoint(i, measSignal.get(i)), true, measSignal.size());
        }
        graph.addSeries(seriesPointPlus);
    }

    private void setBluePointMinus() {//Синии Точки если Фаза Сигнала -

        seriesPointMinus = new PointsGraphSeries<>();

        seriesPointMinus.setColor(Color.BLUE);
        seriesPointMinus.setShape(PointsGraphSeries.Shape.POINT);
        seriesPointMinus.setSize(9);

        for (int i = 0; i < measSignal.size(); i++) {
            // Same rule as the red dots, for records whose sign field was "-".
            if(napravSignal.size() > i && napravSignal.get(i) == 0 && measSignal.get(i) != null) seriesPointMinus.appendData(new DataPoint(i, measSignal.get(i)), true, measSignal.size());
        }
        graph.addSeries(seriesPointMinus);
    }


    /**
     * Shows the selected point twice: as a white dot in seriesPointSelect, slightly larger for
     * meas3 so it rings the sign dot, and as a text label drawn by the custom shape of
     * seriesPoint. Any exception, such as a missing spinner selection, is swallowed and leaves the
     * graph unmarked.
     */
    private void setSelectPoint(DataPoint dataPoint) {
        try {
            if(spinnerTypeMeas.getSelectedItem().toString().equals(getString(R.string.meas3))){
                seriesPointSelect.setSize(11);
            } else {
                seriesPointSelect.setSize(10);
            }
            seriesPointSelect.setShape(PointsGraphSeries.Shape.POINT);
            seriesPointSelect.setColor(Color.WHITE);
            seriesPointSelect.resetData(new DataPoint[]{dataPoint});

            seriesPoint.resetData(new DataPoint[]{dataPoint});
            seriesPoint.setCustomShape(new PointsGraphSeries.CustomShape() {
                @Override
                public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(28);

                    // The label is the y value, with the same "+" or "-" prefix rule as the marker
                    // title, drawn 20 pixels above the point.
                    String valueY = String.valueOf(dataPoint.getY());
                    if(spinnerTypeMeas.getSelectedItem().toString().equals(getString(R.string.meas3))){
                            if (napravSignal.size() > selectPoint) {//Точка + или -
                                if (napravSignal.get(selectPoint) == 1) valueY = "+" + valueY;//Точка телефона Красная
                                else if (napravSignal.get(selectPoint) == 0) valueY = "-" + valueY;
                            }
                    }

                    canvas.drawText(valueY, x, y - 20, paint);
                }
            });
        } catch (Exception e) {
        }
    }

    //Выводим информацию с точки
    private void showInfoPoint(String textInfo, int idPoint) {
        // Shows the info text of a point. Deleting is offered only when exactly one track is
        // displayed, behind a second yes/no dialog, and removes the row from the point table by
        // its id.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setTitle(getString(R.string.mInfo))
                .setMessage(textInfo)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        if(idSelectTrack.size() == 1) {//Можно Удалить точку если выбран 1 трек
            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String message = getString(R.string.msg_delete_point);//"Удалить точку ?";
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(TrackActivity.this);
                    builder2.setCancelable(false)
                            .setMessage(message)
                            .setNegativeButton(getString(R.string.no),  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setPositiveButton(getString(R.string.yes),  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // After deletion the one displayed track is redrawn from
                                    // scratch: all markers and polylines are removed, the
                                    // selection is cleared because record indexes shift, every
                                    // segment reloads with a fresh line, and the summary in listT
                                    // is rebuilt. The graph is refilled by getDataBase through
                                    // addGraphTrack.
                                    long idDelete = mDb.delete("point", "id = " + idPoint, null);//Удаляем точку
                                    if(idDelete != -1) {
                                        graph.removeAllSeries();//Удаляем все линии и точки

                                        for(int i = 0; i < markerList.size(); i++) {//Удаляем Маркеры Треков
                                            if(markerList.get(i) != null) markerList.get(i).remove();
                                        }

                                        for(int i = 0; i < polylineList.size(); i++) {//Удаляем Треки
                                            Polyline line = polylineList.get(i);
                                            line.remove();
                                        }
                                        selectPoint = -1;//!!!
                                        markerList.clear();
                                        markerMetkaList.clear();
                                        polylineList.clear();

                                        // id_track is the displayed track here, because deletion
                                        // is only offered when idSelectTrack holds one id.
                                        Cursor cursor = mDb.rawQuery("SELECT number FROM list WHERE id == ?", new String[]{Integer.toString(id_track)});//Получаем KoE выбраного Таблицы (количество точек)
                                        cursor.moveToFirst();
                                        int number = cursor.getInt(0);//Номер таблици
                                        cursor.close();
                                        for(int i = 0; i < number; i++) {
                                            line = new PolylineOptions();
                                            line.width(4).color(getResources().getColor(R.color.colorLineTrack));
                                            getDataBase(id_track, i, typeMeas);
                                        }

                                        //Обновить список треков
                                        listT.clear();
                                        listT.add(getNameTrackDB(id_track));
                                    }
                                }
                            });
                    builder2.create().show();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Adds the series for one segment in a fixed order: the line, then for meas3 the sign dots,
     * then fresh empty selection series. Those last two are what setSelectPoint fills later.
     */
    private void addGraphTrack(int id_track, int numberPoint) {
        setBlackPoints(id_track, numberPoint);
        if (spinnerTypeMeas.getSelectedItem().toString().equals(getString(R.string.meas3))){
            setRedPointPlus();
            setBluePointMinus();
        }

        seriesPointSelect = new PointsGraphSeries<>();
        seriesPoint = new PointsGraphSeries<>();
        graph.addSeries(seriesPointSelect);
        graph.addSeries(seriesPoint);
    }

    private DataPoint getDataBaseValueY(int idTrack, int numberPoint, int index, int typeMeas) {
        // Reloads one segment into the shared arrays, which replaces whatever segment was loaded
        // before, so later reads of nameSignal, idSignal or measSignal refer to this segment.
        ClearArrayTrack();

        DataPoint dataPoint;

        Cursor cursor = mDb.rawQuery("SELECT * FROM point WHERE id_list = ? AND number = ?", new String[]{Integer.toString(idTrack), Integer.toString(numberPoint)});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            idSignal.add(cursor.getInt(0));//temp
            String meas = cursor.getString(2);
            parseMeas(meas);
            cursor.moveToNext();
        }
        cursor.close();

        // Setting the spinner first makes SelectTypeMeas read the text of the requested
        // measurement rather than the current one.
        spinnerTypeMeas.setSelection(typeMeas);
        SelectTypeMeas(spinnerTypeMeas.getSelectedItem().toString());

        // Returns null for an empty segment, a null value at the index, or an index past the end,
        // since the IndexOutOfBoundsException is caught; callers then leave the graph and markers
        // unmarked.
        try {
            if (measSignal.size() == 0) return null;
            if(measSignal.get(index) == null) return null;

            dataPoint = new DataPoint(index, measSignal.get(index));
        } catch (Exception e) {
            return null;
        }

        return dataPoint;
    }

    //Получение точек из БД -> Отображение на карте
    private void getDataBase(int idTrack, int number, int typeMeas) {
        ClearArrayTrack();

        Cursor cursor = mDb.rawQuery("SELECT * FROM point WHERE id_list = ? AND number = ?", new String[]{Integer.toString(idTrack), Integer.toString(number)});
        if (cursor.getCount() < 1) {
            cursor.close();
            startActivity(new Intent(getBaseContext(), DataBaseActivity.class));
            Toast.makeText(this, getString(R.string.msg_nodata_db), Toast.LENGTH_LONG).show();
            return;
        }
        cursor.moveToFirst();

        // count is the record index inside the segment; starting at -1 and incrementing first
        // makes the first record 0, matching the indexes of the measurement arrays.
        int count = -1;//Для MetkaSignal

        while (!cursor.isAfterLast()) {
            count++;//Для MetkaSignal
            idSignal.add(cursor.getInt(0));//temp
            String meas = cursor.getString(2);
            parseMeas(meas);

            String navigation = cursor.getString(3);
            if (!navigation.equals("")) {
                LatLng latLng = Track.parseRMC(navigation);

                marker = mMap.addMarker(new MarkerOptions().position(latLng).title(""));
                // The z-index carries the record index, which onMarkerClick and
                // setFocusMarkerSelect read back as selectPoint; markers later in a segment
                // therefore stack above earlier ones.
                marker.setZIndex(count);//временно используем!!
                marker.setTag(Integer.toString(idTrack) + "," + Integer.toString(number));

                // Relies on parseMeas having just added this record's metka entry at index count.
                if(metkaSignal.get(count) != null && metkaSignal.get(count).startsWith("!")) marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                markerList.add(marker);//Добавляем маркер в list
                markerMetkaList.add(metkaSignal.get(count));//

                line.add(latLng);
                builder.include(latLng);//Добавлям точку в объект границ трека
                isNavigationData = true;
            } else {
                markerList.add(null);//Добавляем маркер в list
                markerMetkaList.add(null);//
            }
            cursor.moveToNext();
        }
        cursor.close();

        // A segment without coordinates adds no polyline, so polylineList can be shorter than the
        // number of segments.
        if(line.getPoints().size() > 0) {
            Polyline polyline = mMap.addPolyline(line);
            polylineList.add(polyline);
        }

        spinnerTypeMeas.setSelection(typeMeas);
        SelectTypeMeas(spinnerTypeMeas.getSelectedItem().toString());

        // Fits the viewport to this segment. Example: values 10, null, 25 give max 25, an x range
        // of 0 to 3 and a y range of 0 to 30. When max is 0 or below, the viewport is left as it
        // was.
        if(measSignal.size() > 0) {
            double max = 0;
            if (measSignal.get(0) != null) max = measSignal.get(0);
            for (int i = 0; i < measSignal.size(); i++) {
                if (measSignal.get(i) != null && max < measSignal.get(i)) max = measSignal.get(i);
            }

            if (max > 0) {
                graph.getViewport().setMinX(0);
                graph.getViewport().setMaxX(measSignal.size());
                graph.getViewport().setMinY(0);
                graph.getViewport().setMaxY(max + max * 0.2);
            }
            addGraphTrack(idTrack, number);
        }
    }

    /**
     * Clears the per-record arrays before a segment loads; measSignal is left alone because
     * SelectTypeMeas clears it before refilling.
     */
    private void ClearArrayTrack(){
        idSignal.clear();
        maxSignal.clear();
        minSignal.clear();
        sensorSignal.clear();
        glubinaSignal.clear();
        currentSignal.clear();
        phasaSignal.clear();
        napravSignal.clear();
        nameSignal.clear();
        metkaSignal.clear();
    }

    //Поиск в DB
    private void getDataBaseGraph(int idTrack, int number, int typeMeas) {
        ClearArrayTrack();

        Cursor cursor = mDb.rawQuery("SELECT * FROM " + "point" + " WHERE id_list = ? AND number = ?", new String[]{Integer.toString(idTrack), Integer.toString(number)});
        if (cursor.getCount() < 1) {
            cursor.close();
            startActivity(new Intent(getBaseContext(), DataBaseActivity.class));
            Toast.makeText(this, getString(R.string.msg_nodata_db), Toast.LENGTH_LONG).show();
            return;
        }
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {//Цикл по точкам
            idSignal.add(cursor.getInt(0));

            String meas = cursor.getString(2);
            parseMeas(meas);
            cursor.moveToNext();
        }
        cursor.close();
        spinnerTypeMeas.setSelection(typeMeas);
        SelectTypeMeas(spinnerTypeMeas.getSelectedItem().toString());

        double max = 0;
        if(measSignal.size() > 0) {
            if (measSignal.get(0) != null) max = measSignal.get(0);
            for (int i = 0; i < measSignal.size(); i++) {
                if (measSignal.get(i)  != null && max < measSignal.get(i)) max = measSignal.get(i);
            }
            addGraphTrack(idTrack, number);
        }

        // Example: earlier segments peaking at x 30, y 40 and this one at x 20, y 60 give an x
        // range of 0 to 30 and a y range of 0 to 72.
        double maxX = 0;
        double maxY = 0;
        int numberSeries = graph.getSeries().size();
        for (int i= 0; i < numberSeries;i++) {
            double mMaxX = graph.getSeries().get(i).getHighestValueX();
            double mMaxY = graph.getSeries().get(i).getHighestValueY();
            if (maxX < mMaxX) maxX = mMaxX;
            if (maxY < mMaxY) maxY = mMaxY;
        }
        if (max > 0) {
            graph.getViewport().setMinX(0);
            graph.getViewport().setMaxX(maxX);
            graph.getViewport().setMinY(0);
            graph.getViewport().setMaxY(maxY + maxY * 0.2);

            graph.getViewport().setYAxisBoundsManual(true);
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setScalable(true);
            graph.getViewport().setScalableY(true);
        }
    }



    // БАЗА ДАННЫХ
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;

    @Override
    protected void onStart() {
        super.onStart();
        // One helper per activity, closed in onDestroy; a later onStart takes its open mDb again.
        if (mDBHelper == null) mDBHelper = new DatabaseHelper(this);
        try {
            // Runs on every onStart. An IO failure ends the app with an Error instead of
            // continuing without a database.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }
        try {
            mDb = mDBHelper.getWritableDatabase();
        } catch (SQLException mSQLException) {
            throw mSQLException;
        }
    }

    /**
     * Splits a record on commas, reads the device name from the first field, and walks the field
     * layout of that device. Each field it carries adds one entry, null when empty, to the
     * matching array, so those arrays stay index-aligned with the records. Every call that returns
     * normally adds one nameSignal entry holding the text for the info dialog. A non-empty numeric
     * field that does not parse throws NumberFormatException out to the loader.
     */
    private void parseMeas(String meas){
        TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter(',');
        splitter2.setString(meas);

        String nameHard = splitter2.next();
        String info = "";
        // RSPT1 layout after the name: metka, type, two synt, two frequencies, max, min, sensor,
        // synt, glubina, current, phase, polar, the sign field, then the phase value.
        if(nameHard.equals("RSPT1")) {
            String metka = splitter2.next();//Маркер
            if(metka.length() > 0) {
                metkaSignal.add(metka);
                if (metka.startsWith("!")) info += "\"!\"" + "\n";
            } else metkaSignal.add(null);//Заглушка для шкалы

            //Skip
            splitter2.next();//type
            splitter2.next();//synt
            splitter2.next();//synt

            String freq1 = splitter2.next();
            // A frequency reaches the info text only when longer than one character, so a
            // one-character field is dropped.
            if (freq1.length() > 1)info += getString(R.string.freq) + ": " + freq1 + "\n";

            String freq2 = splitter2.next();
            if (freq2.length() > 1) info += getString(R.string.freq) + ": " + freq2 + "\n";

            //Level
            String level1 = splitter2.next();//max
            if (level1.length() > 0){
                maxSignal.add(Double.parseDouble(level1));
                isMaxSignal = true;
                info += getString(R.string.peakLevel) + ": " + level1 + " dB" + "\n";
            } else {
                maxSignal.add(null);
            }

            String level2 = splitter2.next();//min
            if (level2.length() > 0) {
                minSignal.add(Double.parseDouble(level2));
                info += getString(R.string.nullLevel) + ": " + level2 + " dB" + "\n";
            } else minSignal.add(null);

            String sensor = splitter2.next();//ВОЛС
            if (sensor.length() > 0) {
                sensorSignal.add(Double.parseDouble(sensor));
                info += getString(R.string.sensorLevel) + ": " + sensor + "\n";
            } else sensorSignal.add(null);

            //Skip
            splitter2.next();//synt

            String glubina = splitter2.next();//Глубина
            if (glubina.length() > 0){
                glubinaSignal.add(Double.parseDouble(glubina));
                info += getString(R.string.depth) + ": " + glubina + " м" + "\n";
            } else glubinaSignal.add(null);

            String current = splitter2.next();//Ток
            if (current.length() > 0) {
                currentSignal.add(Double.parseDouble(current));
                info += getString(R.string.current) + ": " + current + " А" + "\n";
            } else currentSignal.add(null);

            //Skip
            splitter2.next();//phase
            splitter2.next();//polar

            // The sign becomes napravSignal: "+" gives 1, "-" gives 0 and anything else, including
            // empty, gives -1.
            String plus = splitter2.next();//Фаза кабеля(+приемник отводной, - трубка)

            if (plus.equals("+")) napravSignal.add(1);
            else if (plus.equals("-")) napravSignal.add(0);
            else napravSignal.add(-1);

            String phase = splitter2.next();//Фаза сигнала
            if (phase.length() > 0) {
                phasaSignal.add(Double.parseDouble(phase));
                info += getString(R.string.phase) + ": " + phase + " °" + "\n";
            } else phasaSignal.add(null);
        } else if(nameHard.equals("RSPT2")) {
            String metka = splitter2.next();//Маркер
            if(metka.length() > 0) {
                metkaSignal.add(metka);
                if(metka.startsWith("!")) info += "\"!\"" + "\n";
            }
            else metkaSignal.add(null);//Заглушка для шкалы

            //Skip
            splitter2.next();//type
            splitter2.next();//synt

            String marker = splitter2.next();//marker
            if(marker.length() > 1) info += getString(R.string.marker) + ": " + marker + "\n";

            String level1 = splitter2.next();//max
            if (level1.length() > 0){
                isMaxSignal = true;
                maxSignal.add(Double.parseDouble(level1));
                info += getString(R.string.peakLevel) + ": " + level1 + " dB" + "\n";
            } else {
                maxSignal.add(null);
            }

            String glubina = splitter2.next();//Глубина
            if (glubina.length() > 0) {
                glubinaSignal.add(Double.parseDouble(glubina));
                info += getString(R.string.depth) + ": " + glubina+ " м" + "\n";
            } else glubinaSignal.add(null);

        } else if(nameHard.equals("RSPT3")){
            Log.d(TAG, "RSPT3: " + meas);
            String metka = splitter2.next();//Маркер
            if(metka.length() > 0) {
                metkaSignal.add(metka);
                if(metka.startsWith("!")) info += "\"!\"" + "\n";
            }
            else metkaSignal.add(null);//Заглушка для шкалы

            //Skip
            splitter2.next();//type
            splitter2.next();//synt

            String marker = splitter2.next();//marker
            if(marker.length() > 1) info += getString(R.string.marker) + ": " + getMarkerName(marker) + "\n";

            String level1 = splitter2.next();//max
            if (level1.length() > 0){
                isMaxSignal = true;
                maxSignal.add(Double.parseDouble(level1));
                info += getString(R.string.peakLevel) + ": " + level1 + " dB" + "\n";
            } else {
                maxSignal.add(null);
            }

            String glubina = splitter2.next();//Глубина
            if (glubina.length() > 0) {
                glubinaSignal.add(Double.parseDouble(glubina));
                info += getString(R.string.depth) + ": " + glubina+ " м" + "\n";
            } else glubinaSignal.add(null);

            //Skip
            splitter2.next();
            splitter2.next();
            splitter2.next();

            String id = splitter2.next();//ID
            if (id.length() > 1) {
                info += "\n" + "ID: " + id;
                info += parseMarker(splitter2.next());//Раздел D и L (Район+Улица)
            }
        }
        // Records with an unrecognised name reach this line with empty info, so nameSignal and
        // idSignal grow while the other arrays do not.
        nameSignal.add(info);//Информация для окна с точки
    }

    /**
     * Splits a '#'-separated list. An entry starting with "L" is hex that is decoded as UTF-16 and
     * appended as a new line ending in ": ". An entry starting with "D" is hex decoded the same
     * way and appended directly. Below KITKAT nothing is decoded and the result stays empty.
     */
    public static String parseMarker(String string){
        TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter('#');
        splitter2.setString(string);

        String result = "";

        while (splitter2.hasNext()) {
            String s = splitter2.next();
            if(s.startsWith("L")) {//HEX!!!
                byte[] bytes = Track.hexToByteArray(s.substring(1));

                String str = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) str = new String(bytes, StandardCharsets.UTF_16);
                if(str != null) result += "\n" + str + ": ";
            } else if(s.startsWith("D")) {

                String substring = s.substring(1);
                // Text from the first '*' on is dropped, but only when that '*' sits after index
                // 1; at index 0 or 1 the whole substring is decoded.
                if (substring.indexOf('*') > 1) substring = substring.substring(0, substring.indexOf('*'));

                byte[] bytes = Track.hexToByteArray(substring);


                String str = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) str = new String(bytes, StandardCharsets.UTF_16);
                if(str != null) result += str;
            }
        }

        return result;
    }

    /**
     * Exact, case-sensitive match of the marker text to one of nine resource strings; any other
     * text returns "", which leaves the marker line in the info text with an empty name.
     */
    public String getMarkerName(String marker){
        String result = "";

        if (marker.equals("Gen PURP")) result = getString(R.string.marker1);
        else if (marker.equals("CATV")) result = getString(R.string.marker2);
        else if (marker.equals("Gas")) result = getString(R.string.marker3);
        else if (marker.equals("FOC")) result = getString(R.string.marker4);
        else if (marker.equals("Telecom")) result = getString(R.string.marker5);
        else if (marker.equals("Sanitary")) result = getString(R.string.marker6);
        else if (marker.equals("Power EU")) result = getString(R.string.marker7);
        else if (marker.equals("Water")) result = getString(R.string.marker8);
        else if (marker.equals("Power")) result = getString(R.string.marker9);

        return result;
    }

    public void btnClickGraph(View view) {
        // Both map buttons go through setViewMap, which toggles the map.
        setViewMap();//скрываем Графики -> вид Карты
    }

    public void btnClickViewMap(View view) {
        setViewMap();//скрываем Графики -> вид Карты
    }

    /**
     * Toggles the map and its controls. Without navigation data the map only switches between GONE
     * and INVISIBLE and never shows; INVISIBLE keeps its layout space while GONE frees it. With
     * data, showing the map also brings back the navigator controls if NAVIGATOR is on and the
     * location button if a marker was chosen, while hiding it hides them.
     */
    private void setViewMap(){
        if (!isNavigationData) {
            findViewById(R.id.imageButtonMap).setVisibility(View.GONE);
            findViewById(R.id.spinerTypeMap).setVisibility(View.GONE);
            if (findViewById(R.id.map).getVisibility() == View.GONE) findViewById(R.id.map).setVisibility(View.INVISIBLE);
            else {
                findViewById(R.id.map).setVisibility(View.GONE);
            }
        } else {
            if (findViewById(R.id.map).getVisibility() == View.GONE) {//Покажем Карту
                findViewById(R.id.map).setVisibility(View.VISIBLE);

                findViewById(R.id.imageButtonMap).setVisibility(View.VISIBLE);
                findViewById(R.id.spinerTypeMap).setVisibility(View.VISIBLE);
                if(NAVIGATOR) {
                    imageButtonClearNavigation.setVisibility(View.VISIBLE);
                    textViewDistance.setVisibility(View.VISIBLE);
                }
                if(lastMarker != null) imageButtonMyLocation.setVisibility(View.VISIBLE);

                buttonViewMap.setVisibility(View.GONE);

            } else {//Скрываем Карту
                findViewById(R.id.map).setVisibility(View.GONE);
                findViewById(R.id.imageButtonMap).setVisibility(View.GONE);
                findViewById(R.id.spinerTypeMap).setVisibility(View.GONE);
                imageButtonClearNavigation.setVisibility(View.GONE);
                textViewDistance.setVisibility(View.GONE);
                imageButtonMyLocation.setVisibility(View.GONE);

                buttonViewMap.setVisibility(View.VISIBLE);
            }
        }
    }

    public void btnClickMap(View view) {
        setViewGraph();//скрываем Карту -> вид графиков
    }

    public void btnClickViewGraph(View view) {
        setViewGraph();//скрываем Карту -> вид графиков
    }

    /**
     * Toggles the graph, its spinner and its image button together; buttonViewGraph is shown
     * exactly when the graph is hidden so it can be brought back.
     */
    private void setViewGraph(){
        if (findViewById(R.id.graph).getVisibility() == View.GONE) {
            findViewById(R.id.graph).setVisibility(View.VISIBLE);
            findViewById(R.id.spinerTypeMeas).setVisibility(View.VISIBLE);
            findViewById(R.id.imageButtonGraph).setVisibility(View.VISIBLE);

            buttonViewGraph.setVisibility(View.GONE);
        } else {
            findViewById(R.id.graph).setVisibility(View.GONE);
            findViewById(R.id.spinerTypeMeas).setVisibility(View.GONE);
            findViewById(R.id.imageButtonGraph).setVisibility(View.GONE);

            buttonViewGraph.setVisibility(View.VISIBLE);
        }
    }

    Location location;
    // The navigator's GPS listener, removed before another is registered and in onDestroy.
    LocationListener locationListener;

    public void btnClickMyLocation(View view) {
        clickNavigator();
    }

    //Получаем данные о местоположении и отображаем позицию на МАПЕ
    private void clickNavigator() {//НАВИГАТОР
        Log.d("TAG", "CLICK LOCATION");
        checkLocationServiceEnabled();
        if(geolocationEnabled) {
            LM = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;//Пользователь запретил эту фичу
            }

                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (locationListener != null) lm.removeUpdates(locationListener);
                // Minimum time 0 and distance 0 request every GPS fix the provider delivers.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location locationNew) {
                        // location is kept for the magnetic declination in onSensorChanged;
                        // myLatLng is updated even outside navigator mode.
                        location = locationNew;
                        Log.d("TAG", "LOCATION: " + locationNew);
                        myLatLng = new LatLng(locationNew.getLatitude(), locationNew.getLongitude());

                        if(NAVIGATOR) {
                            float angle = 0, directionToPoint = 0;

                            // The movement bearing and the direction to the target are computed
                            // only once an earlier position, a chosen marker and the arrow exist;
                            // before that both stay 0.
                            if(myLatLngOld != null && lastMarker != null && myMarker != null) {
                                angle = bearingBetweenLocations(myLatLngOld, myLatLng);

                                // computeHeading returns -180 to 180 degrees from north; the next
                                // line maps -90 to 270 so it compares with the arrow rotation.
                                directionToPoint = (float) SphericalUtil.computeHeading(myMarker.getPosition(), lastMarker.getPosition());//Угол до маркера
                                directionToPoint = (directionToPoint + 360) % 360;
                            }

                            if (myMarker == null) {//Отобразим Моё местоположение и подвинем камеру
                                myMarker = mMap.addMarker(new MarkerOptions().position(myLatLng).title("").flat(true));
                                myMarker.setTag("myMarker");
                            } else myMarker.setPosition(myLatLng);

                            getRotateOrientation();
                            // With no orientation sensor the arrow follows the GPS movement
                            // bearing; otherwise onSensorChanged sets its rotation.
                            if (sensors.size() <= 0) {//Если нет Магнитного поля
                                myMarker.setRotation(angle);
                            }

                            Log.d("Compas", "Rotation: " + myMarker.getRotation());
                            Log.d("Compas", "Azimut: " + directionToPoint);

                            // The arrow turns red when it points more than 15 degrees away from
                            // the target. The difference is wrapped to -180..180, so 355 against 5
                            // counts as 10.
                            if (Math.abs((directionToPoint - myMarker.getRotation() + 540) % 360 - 180) > 15) myMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_navigation_red));
                            else myMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_navigation_blue));


                            //Рисуем линию от Текущих координат до Маркера
                            if (lineNavigator != null) lineNavigator.remove();
                            lineNav = new PolylineOptions();
                            lineNav.width(4).color(getColor(R.color.colorLineNavigator));
                            // Returning here when no marker is chosen also skips the myLatLngOld
                            // update at the end of the callback.
                            if(lastMarker == null) return;
                            lineNav.add(lastMarker.getPosition(), myMarker.getPosition());
                            lineNavigator = mMap.addPolyline(lineNav);

                            //Расстояние межну моими координатами и Выбранного маркера
                            double distance = SphericalUtil.computeDistanceBetween(myLatLng, lastMarker.getPosition());//Расстояние в метрах

                            // Example: 1534 m shows as 1.5 in kilometres with one decimal, while
                            // 742.8 m is cut to 742 m.
                            if(distance > 1000) {
                                DecimalFormat df = new DecimalFormat("#.0");
                                distance = distance / 1000;
                                textViewDistance.setText(getString(R.string.distance) + ": " + df.format(distance) + " " + getString(R.string.km));
                            } else {
                                distance = (int)distance;
                                textViewDistance.setText(getString(R.string.distance) + ": " + Integer.toString((int)distance) + " " + getString(R.string.m));
                            }

                            // Shows the distance and cancel controls again only while the map is
                            // visible, so they stay off when the map has been hidden.
                            if(textViewDistance.getVisibility() == View.GONE && findViewById(R.id.map).getVisibility() == View.VISIBLE){
                                textViewDistance.setVisibility(View.VISIBLE);
                                imageButtonClearNavigation.setVisibility(View.VISIBLE);
                            }
                        }

                        // The first fix becomes the reference; after that it moves only past the
                        // 0.001 degree threshold, so the bearing is taken over a noticeable
                        // distance.
                        if(myLatLngOld == null) myLatLngOld = myLatLng;
                        else if(Math.abs(myLatLngOld.latitude - myLatLng.latitude) > 0.001 || Math.abs(myLatLngOld.longitude - myLatLng.longitude) > 0.001) myLatLngOld = myLatLng;
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        // When GPS is switched off the listener unregisters itself;
                        // locationListener still refers to it, so a later removal by onDestroy or
                        // clickNavigator is harmless.
                        LM.removeUpdates(this);
                    }
                    @Override
                    public void onProviderEnabled(String s) { }
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) { }
                });

            // Without a compass a warning appears and navigator mode, the screen-on flag and the
            // control changes wait for Apply; with one they happen at once. Hiding the graph when
            // its button is visible leaves the map in view.
            if (sensors.size() == 0) {//Отсутствует компас
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false)
                        .setTitle(getString(R.string.attention))
                        .setMessage(getString(R.string.attention_compas1) + "\n" + getString(R.string.attention_compas2))
                        .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//Чтоб экран не спал

                                NAVIGATOR = true;

                                if(findViewById(R.id.imageButtonGraph).getVisibility() == View.VISIBLE) setViewGraph();//Если Граф видим то отображаем Карту

                                imageButtonMyLocation.setVisibility(View.GONE);
                                textViewDistance.setVisibility(View.VISIBLE);
                                imageButtonClearNavigation.setVisibility(View.VISIBLE);
                                // Shows the geo text until the first fix with a chosen marker
                                // replaces it with a distance.
                                textViewDistance.setText(getString(R.string.geo));
                            }
                        });
                builder.create().show();
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//Чтоб экран не спал
                NAVIGATOR = true;
                if(findViewById(R.id.imageButtonGraph).getVisibility() == View.VISIBLE) setViewGraph();//Если Граф видим то отображаем Карту

                imageButtonMyLocation.setVisibility(View.GONE);
                textViewDistance.setVisibility(View.VISIBLE);
                imageButtonClearNavigation.setVisibility(View.VISIBLE);
                textViewDistance.setText(getString(R.string.geo));
            }
        }
    }

    /**
     * Leaves navigator mode and removes the arrow and line. GPS updates stay registered; with
     * NAVIGATOR false the listener only records location and myLatLng.
     */
    public void btnClickClearNavigation(View view) {//Скрываем все Ненужное
        NAVIGATOR = false;
        textViewDistance.setVisibility(View.GONE);
        imageButtonClearNavigation.setVisibility(View.GONE);
        imageButtonMyLocation.setVisibility(View.VISIBLE);
        if(lineNavigator != null) {
            lineNavigator.remove();
        }
        lineNavigator = null;
        if(myMarker != null) {
            myMarker.remove();
        }
        myMarker = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//Чтоб экран спал
    }

    /**
     * Reads the GPS provider state into geolocationEnabled, keeping its old value if the call
     * throws, and shows the settings dialog when GPS is off. It returns whether that dialog was
     * shown; clickNavigator ignores the result and checks geolocationEnabled.
     */
    private boolean checkLocationServiceEnabled() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            geolocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) { }
        return buildAlertMessageNoLocationService(geolocationEnabled);
    }

    private boolean buildAlertMessageNoLocationService(boolean gps_enabled) {

        String message = null;
        // A dialog is built only when GPS is off; its positive button opens the system location
        // settings and its negative button just closes it.
        if (!gps_enabled) {
            message = getResources().getString(R.string.gps_on);
        }

        if(message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton("Включить", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            TrackActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
            builder.create().show();
            return true;
        } else return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the visibility constants of map, map button and graph, the selection (index,
        // segment, track), marker visibility, measurement type and navigator flag, so a recreated
        // activity can rebuild the same view.
        outState.putInt("visMap", findViewById(R.id.map).getVisibility());
        outState.putInt("visButMap", findViewById(R.id.imageButtonMap).getVisibility());
        outState.putInt("visGraph", findViewById(R.id.graph).getVisibility());
        outState.putInt("selectPoint", selectPoint);
        outState.putInt("id_track", id_track);
        outState.putInt("numberRestore", numberRestore);
        outState.putInt("idRestore", idRestore);
        outState.putBoolean("vis_markers", visibleMarker);
        outState.putInt("typeMeas", typeMeas);
        outState.putBoolean("NAVIGATOR", NAVIGATOR);
    }

    int selectPoint = -1;
    int numberRestore = 0;
    // The track of the selected point; id_track is left at the last track loaded.
    int idRestore = 0;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart; the values read here are applied later when onMapReady lays out the
        // views and restores the selection, and a saved navigator mode restarts the navigator at
        // once.
        super.onRestoreInstanceState(savedInstanceState);

        visMap = savedInstanceState.getInt("visMap");
        visButMap = savedInstanceState.getInt("visButMap");
        visGraph = savedInstanceState.getInt("visGraph");
        selectPoint = savedInstanceState.getInt("selectPoint");
        id_track = savedInstanceState.getInt("id_track");
        numberRestore = savedInstanceState.getInt("numberRestore");
        idRestore = savedInstanceState.getInt("idRestore");
        visibleMarker = savedInstanceState.getBoolean("vis_markers");
        typeMeas = savedInstanceState.getInt("typeMeas");
        NAVIGATOR = savedInstanceState.getBoolean("NAVIGATOR");
        if(NAVIGATOR) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//Чтоб экран не спал
            clickNavigator();
        }
    }

    /**
     * Builds a track summary: its name from list.string, the count of all its point rows, and,
     * when any record's navigation string yields a date through Track.getDateTimeRMC, the first
     * such date as a third line.
     */
    private String getNameTrackDB(int id_list) {
        Cursor cursor1 = mDb.rawQuery("SELECT string FROM list WHERE id == ?", new String[]{Integer.toString(id_list)});
        cursor1.moveToFirst();
        String strName = getString(R.string.name) + ": " + cursor1.getString(0) + "\n";
        cursor1.close();

        Cursor cursor = mDb.rawQuery("SELECT * FROM point WHERE id_list = ?", new String[]{Integer.toString(id_list)});
        int numberPoint = cursor.getCount();
        String strNumber = getString(R.string.numberPoints) + ": " + numberPoint;

        String navigation = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String rmc = cursor.getString(3);
            if (rmc.length() > 0) {
                navigation = Track.getDateTimeRMC(rmc);

                if (navigation != null) {
                    break;
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        String strDate, result;
        if (navigation != null) {
            strDate = strName + strNumber;
            result = strDate + "\n" + getString(R.string.dateTime) + ": " + navigation;
        } else result = strName + strNumber;

        return result;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setTypeMap(typeMAP);
        mMap.setOnMarkerClickListener(this);

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Same rule as the graph long press: the info dialog opens only for a selected
                // point with more than one character of info text.
                if(selectPoint > -1 && nameSignal.get(selectPoint).length() > 1) showInfoPoint(nameSignal.get(selectPoint), idSignal.get(selectPoint));
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // A plain map click flips the visibility of every track marker and records it in
                // the static flag.
                if(visibleMarker) {
                    setVisibleMarker(false);
                    visibleMarker = false;
                } else {
                    setVisibleMarker(true);
                    visibleMarker = true;
                }
            }
        });

        listT.clear();//Лист вывода информации для каждого трека

        for(int i = 0; i < idSelectTrack.size(); i++) {//Перебираем все треки
            id_track = idSelectTrack.get(i);//Номер трека из основной БД

            Cursor cursor = mDb.rawQuery("SELECT number FROM list WHERE id == ?", new String[]{Integer.toString(id_track)});//Получаем KoE выбраного Таблицы (количество точек)
            cursor.moveToFirst();
            int number = cursor.getInt(0);//Номер таблици
            cursor.close();
                // A fresh PolylineOptions per segment keeps each segment's polyline separate, as
                // getDataBase appends to line.
                for(int k = 0; k < number; k++) {//Перебор по количеству точек каждого трека
                    line = new PolylineOptions();
                    line.width(4).color(getResources().getColor(R.color.colorLineTrack));
                    getDataBase(id_track, k, 0);
                }

            listT.add(getNameTrackDB(id_track));
        }

        try {
            // build throws when no coordinate was included, as for tracks without navigation data;
            // the empty catch then leaves the camera where it is.
            bounds = builder.build();//Закрываем границы треков
            LatLng boundsCenter = bounds.getCenter();
            // Widens the bounds by 0.001 degree around the centre, so a single point or a very
            // short track still frames an area: centre (10.0, 20.0) adds corners 9.999/19.999 and
            // 10.001/20.001.
            builder.include(new LatLng(boundsCenter.latitude - 0.001f, boundsCenter.longitude - 0.001f));
            builder.include(new LatLng(boundsCenter.latitude + 0.001f, boundsCenter.longitude + 0.001f));
            bounds = builder.build();

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // Fits the bounds into the whole screen size in pixels with a 10-pixel margin.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 10));

        } catch (Exception e) { }

        // Applies the restored or default visibility. If the graph is hidden its spinner goes too,
        // otherwise a hidden map takes its spinner with it. Without navigation data the map and
        // its controls become INVISIBLE.
        if(isNavigationData) {
            findViewById(R.id.map).setVisibility(visMap);
            findViewById(R.id.imageButtonMap).setVisibility(visButMap);
            findViewById(R.id.graph).setVisibility(visGraph);

            if (findViewById(R.id.graph).getVisibility() == View.GONE) findViewById(R.id.spinerTypeMeas).setVisibility(View.GONE);
            else if (findViewById(R.id.map).getVisibility() == View.GONE) findViewById(R.id.spinerTypeMap).setVisibility(View.GONE);
        } else {
            findViewById(R.id.map).setVisibility(View.INVISIBLE);
            findViewById(R.id.imageButtonMap).setVisibility(View.INVISIBLE);
            findViewById(R.id.spinerTypeMap).setVisibility(View.INVISIBLE);
        }
        setVisibleMarker(visibleMarker);

        // The loading loop left the arrays on the last segment, so the saved segment is reloaded
        // before the point is marked and its marker focused.
        if(selectPoint > -1) {
            DataPoint dataPointOld = getDataBaseValueY(idRestore, numberRestore, selectPoint, typeMeas);
            if(dataPointOld != null) {
                setSelectPoint(dataPointOld);//SetRedPoint
                setFocusMarkerSelect(idRestore, numberRestore, (float) dataPointOld.getY());//Установка фокуса на Маркер
            }
        }
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        String extraData = (String) marker.getTag();
        // The navigator arrow carries the tag "myMarker" and is not a track point, so it only gets
        // the default click handling.
        if(extraData.equals("myMarker")) return false;

        Log.d(TAG, "onMarkerClick");

        selectPoint = (int) marker.getZIndex();
        TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter(',');
        splitter2.setString(extraData);

        int id_track1 = Integer.valueOf(splitter2.next());
        numberRestore = Integer.valueOf(splitter2.next());
        idRestore = id_track1;

        DataPoint dataPointOld = getDataBaseValueY(id_track1, numberRestore, selectPoint, typeMeas);
        if(dataPointOld != null) {
            setSelectPoint(dataPointOld);//SetRedPoint
            // measSignal now holds the tapped marker's segment after the reload, so the index is
            // valid whenever dataPointOld was returned.
            marker.setTitle(Double.toString(measSignal.get(selectPoint)));
        }
        try{
            for(int a = 0; a < markerList.size(); a++) {
                if(markerList.get(a) != null) {
                    String metka = markerMetkaList.get(a);
                    if(metka != null && metka.startsWith("!")) {
                        //Если метка
                        markerList.get(a).setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        Log.d(TAG, "Set markers HUE_GREEN index = " + a);
                    } else {
                        //Не метка
                        markerList.get(a).setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        Log.d(TAG, "Set markers HUE_RED index = " + a);
                    }
                }
            }

            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            Log.d(TAG, "Set markers HUE_AZURE index = " + selectPoint);

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }


        lastMarker = marker;
        imageButtonMyLocation.setVisibility(View.VISIBLE);

        // Returning false keeps the map's default click handling, which centres the camera on the
        // marker and opens its info window.
        return false;

    }


    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_track, menu);
        this.menu = menu;

        // Item 0 (join) shows when several tracks are displayed and item 1 (rename) when only one
        // is; join swaps them afterwards.
        if (idSelectTrack.size() > 1)menu.getItem(0).setVisible(true);
        else if (idSelectTrack.size() == 1)menu.getItem(1).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Captures id_track when the menu opens; rename and its refreshed summary use this id even
        // if id_track changes later.
        int id_list_final = id_track;

        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_note, null);
        final TextView tv1 = promptsView.findViewById(R.id.tv);
        final EditText userInput = promptsView.findViewById(R.id.input_text);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        mDialogBuilder.setView(promptsView);

        switch (item.getItemId()) {
            case R.id.mJoin:
                tv1.setText(getString(R.string.newTrackName) + ":");
                mDialogBuilder.setPositiveButton(R.string.apply,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String newTrackName = userInput.getText().toString();

                                ContentValues values = new ContentValues();

                                // The new track's segment count is the sum over the joined tracks:
                                // tracks of 2 and 3 segments give 5.
                                int numberTotal = 0;
                                for(int i = 0; i < idSelectTrack.size(); i++) {//Перебираем все треки
                                    Cursor cursor = mDb.rawQuery("SELECT number FROM list WHERE id == ?", new String[]{Integer.toString(idSelectTrack.get(i))});//Получаем KoE выбраного Таблицы (количество точек)
                                    cursor.moveToFirst();
                                    numberTotal += cursor.getInt(0);//Номер таблици
                                    cursor.close();
                                }

                                Date currentTime = Calendar.getInstance().getTime();
                                String strData;

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    SimpleDateFormat simpleDateFormat;
                                    // The format uses a 24-hour "HH". Before Android N the date is
                                    // stored empty.
                                    simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy/HH:mm:ss");
                                    strData = simpleDateFormat.format(currentTime);
                                } else strData = "";

                                values.put("number", numberTotal);
                                values.put("datetime", strData);
                                values.put("points", 0);
                                values.put("string", newTrackName);

                                // insert returns -1 on failure, in which case no points are copied
                                // and the displayed tracks stay as they are.
                                long rowInsert = mDb.insert("list", null, values);//Вносим лист Сигнала в Базу
                                if(rowInsert != -1) {//Если заполнилось
                                    int numberOfPoints = 0;
                                    for(int i = 0; i < idSelectTrack.size(); i++) {//Перебираем все треки
                                        Cursor cursor = mDb.rawQuery("SELECT number FROM list WHERE id == ?", new String[]{Integer.toString(idSelectTrack.get(i))});//Получаем KoE выбраного Таблицы (количество точек)
                                        cursor.moveToFirst();
                                        int numberTrack = cursor.getInt(0);//Номер таблици
                                        cursor.close();

                                        // Copies each segment's rows in order under the new list
                                        // id, numbering segments consecutively across tracks:
                                        // segments 0–1 of the first and 0–2 of the second become
                                        // 0–4. The source tracks are left unchanged.
                                        for(int k = 0; k <numberTrack; k++) {//Перебор по количеству точек каждого трека
                                            Cursor cursor1 = mDb.rawQuery("SELECT * FROM point WHERE id_list = ? AND number = ?", new String[]{Integer.toString(idSelectTrack.get(i)), Integer.toString(k)});
                                            cursor1.moveToFirst();
                                            while (!cursor1.isAfterLast()) {
                                                String navigation = cursor1.getString(3);
                                                String meas = cursor1.getString(2);
                                                ContentValues values1 = new ContentValues();
                                                values1.put("id_list", rowInsert);//id
                                                values1.put("meas", meas);//name
                                                values1.put("navigation", navigation);//meas
                                                values1.put("number", numberOfPoints);//meas
                                                mDb.insert("point", null, values1);
                                                cursor1.moveToNext();
                                            }
                                            numberOfPoints++;
                                            cursor1.close();
                                        }
                                    }

                                    // From now on only the new track counts as displayed, so
                                    // rename and point deletion target it.
                                    id_track = (int) rowInsert;

                                    idSelectTrack.clear();
                                    idSelectTrack.add(id_track);

                                    //Обновить список треков
                                    listT.clear();
                                    listT.add(getNameTrackDB(id_track));

                                    menu.getItem(0).setVisible(false);
                                    menu.getItem(1).setVisible(true);
                                }
                            }
                        });
                mDialogBuilder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                AlertDialog alertDialog = mDialogBuilder.create();
                alertDialog.show();
                return true;
            case R.id.mRename:
                // Pre-fills the dialog with the current name from list.string; Apply writes the
                // new text to the same row and rebuilds the summary.
                Cursor cursor = mDb.rawQuery("SELECT string FROM list WHERE id == ?", new String[]{Integer.toString(id_list_final)});
                cursor.moveToFirst();
                String trackName = cursor.getString(0);
                cursor.close();
                tv1.setText(getString(R.string.renaming));
                userInput.setText(trackName);
                mDialogBuilder.setPositiveButton(R.string.apply,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ContentValues values = new ContentValues();
                                String newName = userInput.getText().toString();
                                values.put("string", newName);
                                mDb.update("list", values, "id = ?", new String[]{Integer.toString(id_list_final)});
                                listT.clear();
                                listT.add(getNameTrackDB(id_list_final));
                            }
                        });
                mDialogBuilder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                AlertDialog alertRename = mDialogBuilder.create();
                alertRename.show();
                return true;
            case R.id.mInfo:
                // Shows the summaries in listT through adapterTracks in a list dialog.
                View promptsView1 = LayoutInflater.from(this).inflate(R.layout.dialog_info_track, null);
                listInfo = promptsView1.findViewById(R.id.listInfoTrack);
                listInfo.setAdapter(adapterTracks);

                AlertDialog.Builder mDialogBuilder1 = new AlertDialog.Builder(this);
                mDialogBuilder1.setView(promptsView1);
                mDialogBuilder1.setPositiveButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                AlertDialog alertInfo = mDialogBuilder1.create();
                alertInfo.show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Converts the display rotation to degrees (0, 90, 180 or 270), which onSensorChanged adds to
     * the azimuth so the arrow stays true when the screen is turned.
     */
    private float getRotateOrientation() {
        float direction;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                direction = 90;
                break;
            case Surface.ROTATION_180:
                direction = 180;
                break;
            case Surface.ROTATION_270:
                direction = 270;
                break;
            default:
                direction = 0;
        }
        return direction;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] mR;
        float[] mOrientation;
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            mRotationVector = event.values;
            mR = new float[9];
            SensorManager.getRotationMatrixFromVector(mR, mRotationVector);
            mOrientation = new float[3];
            SensorManager.getOrientation(mR, mOrientation);
            // getOrientation gives the azimuth in radians from -π to π; converting, adding 360 and
            // rounding gives whole degrees from 0 to 360.
            float azimuth = (float) Math.round((Math.toDegrees(mOrientation[0]) + 360) % 360);
            degree = azimuth;
            // The arrow turns only when it exists and the azimuth moved more than 5 degrees from
            // the last applied value; degree_old updates only then.
            if (myMarker != null && Math.abs(degree - degree_old) > 5) {
                float fl = getRotateOrientation();
                if (sensors.size() > 0) {
                    double decl = 0;
                    if(location != null) {
                        decl = getGeomagneticField(location).getDeclination();//Для любой точке земного шара смещение на магнитном поле относительно.
                    }
                    // Example: azimuth 350, display rotation 90 and declination 10 give (350 + 90
                    // + 10 + 360) % 360 = 90.
                    myMarker.setRotation((degree + fl + (float) decl + 360) % 360);
                }
                degree_old = degree;
            }
        }
    }

    /**
     * Magnetic field model at the last GPS fix and the current time; its declination, in degrees
     * east of true north, shifts the compass azimuth onto the map's true north.
     */
    private GeomagneticField getGeomagneticField(Location location) {
        float latitude = (float) location.getLatitude();
        float longitude = (float) location.getLongitude();
        float altitude = (float) location.getAltitude();
        long time = System.currentTimeMillis();
        return new GeomagneticField(latitude, longitude, altitude, time);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
