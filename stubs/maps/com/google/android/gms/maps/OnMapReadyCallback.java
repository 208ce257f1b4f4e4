// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps;

/** Told on the main thread when MapFragment.getMapAsync has a map to give. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
