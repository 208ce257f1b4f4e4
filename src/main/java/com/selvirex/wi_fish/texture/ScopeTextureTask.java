/*
 * Queued on the GLSurfaceView so that its GL calls run on the renderer's thread.
 */
package com.selvirex.wi_fish.texture;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Runs on the GL thread: creates the A-scope texture if it is missing, otherwise uploads the
 * newest ping into it.
 */
class ScopeTextureTask implements Runnable {
    final ScopeTexture renderer;
    ScopeTextureTask(ScopeTexture renderer) {
        this.renderer = renderer;
    }
    @Override
    public void run() {
        // A -1 from createTexture is taken as the texture already existing; the 1024-by-1 upload
        // then replaces its single row with the ping buffer's bytes.
        if (renderer.createTexture() == -1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.textureId[0]);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 1024, 1, GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(renderer.pingBuffer.getData()));
        }
    }
}
