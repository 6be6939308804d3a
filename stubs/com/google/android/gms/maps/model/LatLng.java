// Stand-in for the Google Maps SDK's LatLng: the real class ships only with Google Play services
// (play-services-maps), which is not served here. A plain geographic point; the public fields are
// read by the app and by the served android-maps-utils SphericalUtil.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given; the real class clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long lat = Double.doubleToLongBits(latitude);
        long lng = Double.doubleToLongBits(longitude);
        int result = (int) (lat ^ (lat >>> 32));
        result = 31 * result + (int) (lng ^ (lng >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
