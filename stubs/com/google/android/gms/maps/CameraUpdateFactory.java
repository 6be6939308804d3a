// Stand-in for the Google Maps SDK's CameraUpdateFactory: the real class ships only with Google
// Play services, which is not served here. Builds the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves to the position's target and zoom. */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(CameraUpdate.CAMERA_POSITION, cameraPosition, null, null);
    }

    /** Moves the target and keeps the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(CameraUpdate.LAT_LNG, null, latLng, null);
    }

    /**
     * Centres on the bounds and keeps the zoom. With no real map surface there is nothing to fit
     * the bounds into, so width, height and padding are not used.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Unlike the real factory, which zooms to fit, zoom stays unchanged.
        return new CameraUpdate(CameraUpdate.LAT_LNG_BOUNDS, null, null, bounds);
    }
}
