// Stand-in for the Google Maps SDK's UiSettings: the real class ships only with Google Play
// services, which is not served here. The stand-in draws no compass or map toolbar, so the two
// switches the app turns off have nothing to change.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
