// Stand-in for the Google Maps SDK's CameraUpdate: the real class ships only with Google Play
// services, which is not served here. Describes a camera move; GoogleMap.moveCamera applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final int CAMERA_POSITION = 0;
    static final int LAT_LNG = 1;
    static final int LAT_LNG_BOUNDS = 2;

    final int kind;
    final CameraPosition cameraPosition;
    final LatLng latLng;
    final LatLngBounds bounds;

    CameraUpdate(int kind, CameraPosition cameraPosition, LatLng latLng, LatLngBounds bounds) {
        this.kind = kind;
        this.cameraPosition = cameraPosition;
        this.latLng = latLng;
        this.bounds = bounds;
    }
}
