// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: the real class ships only with
// Google Play services, which is not served here. Makes descriptors that remember the hue or
// resource id asked for.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;
    public static final float HUE_AZURE = 210f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(true, hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(false, Float.NaN, resourceId);
    }
}
