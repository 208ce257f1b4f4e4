/*
 * Runnable queued on the GL thread that creates a ScopeTexture's texture and logs an error
 * whenever createTexture returns zero or less.
 */
package com.selvirex.wi_fish.texture;

import android.util.Log;

class TextureCreator implements Runnable {
    final ScopeTexture renderer;
    TextureCreator(ScopeTexture renderer) {
        this.renderer = renderer;
    }
    @Override
    public void run() {
        if (renderer.createTexture() <= 0) {
            Log.e("TraceTexture", "Failed to create texture");
        }
    }
}
