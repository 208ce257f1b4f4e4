/*
 * Checks VectorMath's operations on float[3] vectors with exact values; 3-4-12 has length 13, so
 * normalising gives exact thirteenths. A zero vector normalises to zeros, angle is signed by the
 * axis, and the last assertion shows v was left unchanged by every call.
 */
package com.selvirex.wi_fish.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VectorMathTest {

    @Test
    public void operationsArViewUses() {
        float[] x = {1, 0, 0}, y = {0, 1, 0}, z = {0, 0, 1}, v = {3, 4, 12};
        assertArrayEquals(new float[] {2, 4, 11}, VectorMath.subtract(v, new float[] {1, 0, 1}), 0);
        assertArrayEquals(new float[] {6, 8, 24}, VectorMath.scale(2, v), 0);
        assertEquals(3 + 8 + 36, VectorMath.dot(v, new float[] {1, 2, 3}), 0);
        assertArrayEquals(z, VectorMath.cross(x, y), 0);
        assertArrayEquals(x, VectorMath.cross(y, z), 0);
        assertArrayEquals(new float[] {3 / 13f, 4 / 13f, 12 / 13f}, VectorMath.normalize(v), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 0}, VectorMath.normalize(new float[3]), 0);
        // Signed about the axis, counter-clockwise positive, and the axis need not be a unit vector
        assertEquals(Math.PI / 2, VectorMath.angle(x, y, new float[] {0, 0, 5}), 1e-6);
        assertEquals(-Math.PI / 2, VectorMath.angle(y, x, z), 1e-6);
        // From x to (-1, 1, 0) about z is 135°, beyond a right angle, so the result is not limited
        // to ±90°.
        assertEquals(Math.PI * 3 / 4, VectorMath.angle(x, new float[] {-1, 1, 0}, z), 1e-6);
        assertArrayEquals(new float[] {3, 4, 12}, v, 0);
    }
}
