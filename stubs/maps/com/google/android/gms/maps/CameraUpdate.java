// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera change made by CameraUpdateFactory, applied by GoogleMap's move and animate calls. */
public final class CameraUpdate {

    private final LatLng target;
    private final CameraPosition position;

    /** Either a new target that keeps the rest of the camera, or a whole new position. */
    CameraUpdate(LatLng target, CameraPosition position) {
        this.target = target;
        this.position = position;
    }

    CameraPosition applyTo(CameraPosition current) {
        return position != null ? position : with(current, target, current.zoom);
    }

    /** The given camera with a new target and zoom; tilt and bearing kept. */
    static CameraPosition with(CameraPosition from, LatLng target, float zoom) {
        return new CameraPosition.Builder().target(target).zoom(zoom).tilt(from.tilt).bearing(from.bearing).build();
    }
}
