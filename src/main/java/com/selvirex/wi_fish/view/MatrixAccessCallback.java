/*
 * Holds no state; ArView asks for the matrix through this single method.
 */
package com.selvirex.wi_fish.view;

/**
 * Gives ArView the camera's 4x4 projection matrix (column-major, as android.opengl.Matrix uses).
 */
public interface MatrixAccessCallback {

    float[] getProjectionMatrix();
}
