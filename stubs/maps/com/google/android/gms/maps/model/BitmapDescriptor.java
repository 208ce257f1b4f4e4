// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon, made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
