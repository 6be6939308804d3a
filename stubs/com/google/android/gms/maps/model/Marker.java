// Stand-in for the Google Maps SDK's Marker: the real class ships only with Google Play services,
// which is not served here. Keeps everything the app sets on a marker so it can be read back.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private String title;
    private Object tag;
    private float zIndex;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private float rotation;
    private boolean removed;

    /**
     * Made by the GoogleMap stand-in's addMarker from the options at that time. With no icon set
     * the marker shows the default (red) marker.
     */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The stand-in draws no info window. */
    public void showInfoWindow() {
    }

    /** Takes the marker off its map: GoogleMap.getMarkers() no longer lists it. */
    public void remove() {
        removed = true;
    }

    /**
     * Only this stub has this; the real Marker offers no removed query.
     */
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", tag=" + tag + "}";
    }
}
