// Stand-in for the Google Maps SDK's Polyline: the real class ships only with Google Play
// services, which is not served here. Holds a copy of the options' points taken when it was
// added, so later changes to the same PolylineOptions do not reach it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private boolean removed;

    /** Made by the GoogleMap stand-in's addPolyline. */
    public Polyline(PolylineOptions options) {
        points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** Takes the line off its map: GoogleMap.getPolylines() no longer lists it. */
    public void remove() {
        removed = true;
    }

    /**
     * Only this stub has it; the real Polyline lacks it.
     */
    public boolean isRemoved() {
        return removed;
    }
}
