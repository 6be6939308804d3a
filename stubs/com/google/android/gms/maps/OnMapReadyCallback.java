// Stand-in for the Google Maps SDK's OnMapReadyCallback: the real interface ships only with
// Google Play services, which is not served here. SupportMapFragment.getMapAsync calls it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
