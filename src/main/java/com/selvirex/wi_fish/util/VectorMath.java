/*
 * Helpers for 3-component vectors, with the signed angle built from the cross and dot products.
 * Only the first three slots of an array are read, and a shorter array throws an
 * ArrayIndexOutOfBoundsException.
 */
package com.selvirex.wi_fish.util;

/**
 * Operations on 3-component float vectors. Each returns a new array and leaves its arguments as
 * they are.
 */
public class VectorMath {

    public static float[] subtract(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static float[] scale(float factor, float[] v) {
        return new float[]{factor * v[0], factor * v[1], factor * v[2]};
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Right-handed: cross(x, y) gives z, so swapping a and b flips the sign of the result.
     */
    public static float[] cross(float[] a, float[] b) {
        return new float[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * The unit vector along v; a zero vector stays zero.
     */
    public static float[] normalize(float[] v) {
        float length = (float) Math.sqrt(dot(v, v));
        // One division for 1 / length, then three multiplications through scale.
        return length == 0 ? new float[]{0, 0, 0} : scale(1 / length, v);
    }

    /**
     * The signed angle in radians, from -PI to PI, that turns a onto b about the axis, positive
     * counter-clockwise when looking down the axis: from x to y about z is PI / 2.
     */
    public static float angle(float[] a, float[] b, float[] axis) {
        // Both dot products carry the factor |a||b|, which atan2 cancels, so a and b need not be
        // unit length and only the axis is normalized; a zero axis gives a sine of 0 and so a
        // result of 0 or PI.
        float sine = dot(cross(a, b), normalize(axis));
        return (float) Math.atan2(sine, dot(a, b));
    }
}
