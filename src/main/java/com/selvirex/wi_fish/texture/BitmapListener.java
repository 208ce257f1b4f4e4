/*
 * Callback that receives a loaded Bitmap together with an integer id.
 */
package com.selvirex.wi_fish.texture;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmapLoaded(Bitmap bitmap, int id);
}
