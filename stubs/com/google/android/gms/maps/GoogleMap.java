// Stand-in for the Google Maps SDK's GoogleMap: the served SDK draws only through Google Play
// services, which no machine here has. Keeps what the app adds and sets (markers, lines, map
// type, camera, listeners, UI settings, my-location flag) so it can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final ArrayList<Marker> markers = new ArrayList<>();
    private final ArrayList<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0f;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;

    /** Made by SupportMapFragment, one per fragment. */
    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** The polyline copies the options' points now; later additions to the options do not reach it. */
    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        switch (update.kind) {
            case CameraUpdate.CAMERA_POSITION:
                cameraTarget = update.cameraPosition.target;
                cameraZoom = update.cameraPosition.zoom;
                break;
            case CameraUpdate.LAT_LNG:
                cameraTarget = update.latLng;
                break;
            case CameraUpdate.LAT_LNG_BOUNDS:
                // The real map also zooms so the bounds fit; here only the target moves.
                cameraTarget = update.bounds.getCenter();
                break;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The stand-in draws no my-location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    // The members below are for tests and the host, not called by the app. On a device the user's
    // taps and the drawn map are the host's part; here they are read and driven through these.

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, cameraZoom);
    }

    /** The markers added and not removed, in the order they were added. */
    public List<Marker> getMarkers() {
        ArrayList<Marker> shown = new ArrayList<>();
        for (Marker marker : markers) {
            if (!marker.isRemoved()) shown.add(marker);
        }
        return shown;
    }

    /** The polylines added and not removed, in the order they were added. */
    public List<Polyline> getPolylines() {
        ArrayList<Polyline> shown = new ArrayList<>();
        for (Polyline polyline : polylines) {
            if (!polyline.isRemoved()) shown.add(polyline);
        }
        return shown;
    }

    /** A tap on the map at latLng. */
    public void click(LatLng latLng) {
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }

    /** A long press on the map at latLng. */
    public void longClick(LatLng latLng) {
        if (onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(latLng);
    }

    /**
     * A tap on a marker. Only a marker that is on this map and visible can be tapped. When no
     * listener takes the tap (none set, or it returns false) the map shows the marker's info
     * window and centres on it, as the app's onMarkerClick expects.
     */
    public void clickMarker(Marker marker) {
        if (marker.isRemoved() || !marker.isVisible() || !markers.contains(marker)) return;
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
            cameraTarget = marker.getPosition();
        }
    }
}
