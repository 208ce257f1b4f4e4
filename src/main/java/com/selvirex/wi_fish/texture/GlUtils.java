/*
 * Builds the OpenGL ES 2.0 pieces that textured drawing relies on. It compiles a vertex shader
 * that multiplies aPosition by uCombinedMatrix and passes aTexCoord through, plus three fragment
 * shaders: palette lookup, banded palette lookup and solid colour. It also copies Java arrays into
 * direct native-order buffers for attribute and index pointers, and looks up attribute and uniform
 * locations by the names used in the shader source. The location getters need a linked program
 * that uses these shaders.
 */
package com.selvirex.wi_fish.texture;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlUtils {
    public static int createVertexShader() {
        return compileShader(GLES20.GL_VERTEX_SHADER,
            "uniform mat4 uCombinedMatrix;" +
                "attribute vec4 aPosition;" +
                "attribute vec2 aTexCoord;" +
                "varying vec2 vTexCoord;" +
                "void main() {" +
                "   gl_Position = uCombinedMatrix * aPosition;" +
                "   vTexCoord = aTexCoord;" +
                "}");
    }

    /**
     * The red channel of uTexture is the horizontal coordinate into uColourMap and
     * uPalettePosition picks the row, so each greyscale sample becomes a palette colour.
     */
    public static int createPaletteShader() {
        return compileShader(GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float;" +
                "varying vec2 vTexCoord;" +
                "uniform float uPalettePosition;" +

                "uniform sampler2D uColourMap;" +
                "uniform sampler2D uTexture;" +

                "void main() {" +
                "   vec4 index = texture2D(uTexture, vTexCoord);" +
                "   vec4 texel = texture2D(uColourMap, vec2(index.r, uPalettePosition));" +
                "   gl_FragColor = texel;" +
                "}");
    }

    /**
     * Each sample fills a vertical band centred on y = 0.5 whose height equals its value. For
     * example, index.r = 0.5 gives offset 0.25, so only 0.25 ≤ y ≤ 0.75 gets the palette colour
     * and the rest takes column 0 of the colour map; index.r = 1 fills the full height.
     */
    public static int createBandedPaletteShader() {
        return compileShader(GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float;" +
                "varying vec2 vTexCoord;" +
                "uniform float uPalettePosition;" +

                "uniform sampler2D uColourMap;" +
                "uniform sampler2D uTexture;" +

                "void main(void) {" +
                "    vec4 index = texture2D(uTexture, vTexCoord);" +

                "    float offset = (1.0 - index.r) / 2.0;" +
                "    if (offset <= vTexCoord.y && vTexCoord.y <= index.r + offset) {" +
                "        gl_FragColor = texture2D(uColourMap, vec2(index.r, uPalettePosition));" +
                "    } else {" +
                "        gl_FragColor = texture2D(uColourMap, vec2(0, uPalettePosition));" +
                "    }" +
                "}");
    }

    public static int createSolidColourShader() {
        return compileShader(GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float;" +
                "uniform vec4 uColor;" +
                "void main() {" +
                "   gl_FragColor = uColor;" +
                "}");
    }

    /**
     * glCreateShader returns 0 when no GL context is current on the calling thread, so these
     * builders must run on the GL thread.
     */
    private static int compileShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public static FloatBuffer toFloatBuffer(float[] array) {
        // GL reads this memory outside the Java heap, so it must be direct and in native byte
        // order; for example, 12 floats take 48 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(array.length * Float.BYTES);
        bb.order(ByteOrder.nativeOrder());

        FloatBuffer buffer = bb.asFloatBuffer();
        // Copying advances the position past the last element, so it is reset to 0 before
        // returning, because GL reads from the current position.
        buffer.put(array);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    public static ShortBuffer toShortBuffer(short[] array) {
        // Same layout as toFloatBuffer, two bytes per element; six indices take 12 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(array.length * Short.BYTES);
        bb.order(ByteOrder.nativeOrder());

        ShortBuffer buffer = bb.asShortBuffer();
        buffer.put(array);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * These names must match the shader source above; a name the linked program lacks, such as
     * uColor in a palette program, yields -1.
     */
    public static int getPositionLocation(int program) {
        return GLES20.glGetAttribLocation(program, "aPosition");
    }

    public static int getTexCoordLocation(int program) {
        return GLES20.glGetAttribLocation(program, "aTexCoord");
    }

    public static int getColourMapLocation(int program) {
        return GLES20.glGetUniformLocation(program, "uColourMap");
    }

    public static int getMatrixLocation(int program) {
        return GLES20.glGetUniformLocation(program, "uCombinedMatrix");
    }

    public static int getTextureLocation(int program) {
        return GLES20.glGetUniformLocation(program, "uTexture");
    }

    public static int getPalettePositionLocation(int program) {
        return GLES20.glGetUniformLocation(program, "uPalettePosition");
    }

    public static int getColourLocation(int program) {
        return GLES20.glGetUniformLocation(program, "uColor");
    }
}
