// Stand-in for the Google Maps SDK's MarkerOptions: the real class ships only with Google Play
// services, which is not served here. Collects what the app sets before GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Nothing is drawn here, so a flat marker looks like any other. */
    public MarkerOptions flat(boolean flat) {
        return this;
    }
}
