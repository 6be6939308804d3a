// Stand-in for the Google Maps SDK's BitmapDescriptor: the real class ships only with Google Play
// services, which is not served here. Records which icon was asked for (a default marker of some
// hue, or a drawable resource) so a test can tell the icons apart.
package com.google.android.gms.maps.model;

/**
 * Unlike the real opaque class, this one exposes the hue and id.
 */
public final class BitmapDescriptor {

    private final boolean defaultMarker;
    private final float hue;
    private final int resourceId;

    BitmapDescriptor(boolean defaultMarker, float hue, int resourceId) {
        this.defaultMarker = defaultMarker;
        this.hue = hue;
        this.resourceId = resourceId;
    }

    /** The hue of a default marker; NaN for a resource icon. */
    public float getHue() {
        return hue;
    }

    /** The drawable resource id of a resource icon; 0 for a default marker. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return defaultMarker ? "BitmapDescriptor{hue=" + hue + "}"
                : "BitmapDescriptor{resourceId=0x" + Integer.toHexString(resourceId) + "}";
    }
}
