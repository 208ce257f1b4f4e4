/*
 * Callback through which a finished snapshot, or a request to draw one, reaches its receiver.
 */
package com.selvirex.wi_fish.capture;

import android.graphics.Bitmap;

/**
 * Receives a snapshot of a screen. The bitmap is null when the receiver is to draw the screen
 * itself; source tells who took it (-1 none).
 */
public interface SnapshotCallback {

    void onSnapshot(Bitmap bitmap, int source);
}
