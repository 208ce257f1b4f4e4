// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps;

/**
 * The map's on-screen controls, from GoogleMap.getUiSettings(). This stand-in draws no controls; the flags
 * are only kept.
 */
public final class UiSettings {

    boolean zoomControlsEnabled;
    boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    /** Sets whether the zoom in and zoom out buttons show. */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    /** Sets whether the map toolbar may show after a marker click. */
    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
