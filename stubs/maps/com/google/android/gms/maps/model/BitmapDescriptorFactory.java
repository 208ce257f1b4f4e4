// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker icons. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** An icon drawn from the given bitmap, which is kept as it is, not copied. */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null)
            throw new IllegalArgumentException("image must not be null");
        // Needs no map initialization first, unlike the Maps library, whose factory throws until
        // the maps are initialized.
        return new BitmapDescriptor(image);
    }
}
