/*
 * Keeps a one-row luminance texture of ping samples and draws it as a textured quad. The
 * constructor queues a TextureCreator on the GLSurfaceView's GL thread, which generates the
 * texture and uploads PingBuffer's data. The volatile created flag makes later calls to
 * createTexture return without uploading again. draw takes geometry from PingBuffer's
 * TileGeometry, exports it into fixed arrays and draws on texture unit 1. scheduleTextureUpdate
 * queues a ScopeTextureTask on the same thread.
 */
package com.selvirex.wi_fish.texture;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.selvirex.wi_fish.history.PingBuffer;
import com.selvirex.wi_fish.history.TileGeometry;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ScopeTexture {

    /**
     * Holds the GL texture name; it stays 0 until glGenTextures supplies one.
     */
    int[] textureId = new int[1];
    /**
     * Sized for one quad: four vertices of three coordinates, four pairs of texture coordinates,
     * and two triangles of three indices.
     */
    private float[] vertices = new float[12];
    private float[] texCoords = new float[8];
    private short[] indices = new short[6];

    private volatile boolean created = false;

    PingBuffer pingBuffer;
    private GLSurfaceView surfaceView;

    public ScopeTexture(GLSurfaceView surfaceView, PingBuffer pingBuffer) {
        this.surfaceView = surfaceView;
        this.pingBuffer = pingBuffer;
        surfaceView.queueEvent(new TextureCreator(this));
    }


    protected int createTexture() {
        // Returns -1 when the texture already exists, 0 when glGenTextures gives no name, and
        // otherwise the new name.
        if (created) return -1; // already done.

        GLES20.glGenTextures(1, textureId, 0);
        if (textureId[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);

            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // Set address handling
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // One row of ping samples
            final int PING_BUFFER_SIZE = 1024;
            // The texture is 1024 by 1 with one byte per texel, so getData must supply at least
            // 1024 bytes; each byte reaches the shaders as the red channel, scaled to 0..1.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, PING_BUFFER_SIZE, 1, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pingBuffer.getData()));
            created = true;
            Log.d("TraceTexture", "Created for AScope");
            return textureId[0];
        }

        // fail
        return 0;
    }


    /**
     * Draw this texture.
     *
     * @param program program handle
     */
    public synchronized void draw(int program, float x, float y, float width, float height) {
        // Set up the geometry
        TileGeometry geometry = pingBuffer.getGeometry();

        geometry.resetMatrix();
        geometry.scale(width, height);
        geometry.translate(x, y);

        geometry.export(vertices, 0, texCoords, 0, indices, 0, 0);

        // The sampler uTexture is set to 1 below, so it must match this unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);

        int vertexLoc = GlUtils.getPositionLocation(program);
        // New direct buffers are allocated on every draw from the arrays that export has just
        // filled.
        FloatBuffer vertexBuf = GlUtils.toFloatBuffer(vertices);
        GLES20.glEnableVertexAttribArray(vertexLoc);
        GLES20.glVertexAttribPointer(vertexLoc, 3, GLES20.GL_FLOAT, false, 0, vertexBuf);

        int texCoordLoc = GlUtils.getTexCoordLocation(program);
        FloatBuffer texCoordBuf = GlUtils.toFloatBuffer(texCoords);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuf);

        // Set up the texture unit
        GLES20.glUniform1i(GlUtils.getTextureLocation(program), 1);

        // Draw!
        ShortBuffer indexBuf = GlUtils.toShortBuffer(indices);
        // indices.length is 6, which draws two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuf);

        // Disabling both arrays leaves no attribute enabled for later draws that use other
        // programs.
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glDisableVertexAttribArray(vertexLoc);

    }

    /**
     * Only queues the work, so the texture changes later on the GL thread and not in the calling
     * thread.
     */
    public synchronized void scheduleTextureUpdate() {
        surfaceView.queueEvent(new ScopeTextureTask(this));
    }
}
