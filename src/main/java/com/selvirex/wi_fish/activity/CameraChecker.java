/*
 * Checks three conditions for the camera view: the camera feature, a rotation-vector sensor and a
 * last position from LocationProvider. Callers ask isCameraViewSupported first and call
 * showUnsupportedDialog when it returns false, and the dialog runs the checks again to flag each
 * missing condition.
 */
package com.selvirex.wi_fish.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.fragment.ArNotSupportedDialog;

/**
 * Tells whether the camera view can run: a camera, the rotation sensor ArView follows and a known
 * position. Otherwise ArNotSupportedDialog shows, with the missing ones ticked.
 */
class CameraChecker {

    private final Activity activity;

    CameraChecker(Activity activity) {
        this.activity = activity;
    }

    private boolean hasCamera() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private boolean hasSensors() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A missing SensorManager counts the same as a missing rotation-vector sensor.
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
    }

    private boolean hasPosition() {
        // Any fix counts, however old, since getLastLocation also takes every provider's last
        // known location.
        return LocationProvider.getInstance(activity).getLastLocation() != null;
    }

    boolean isCameraViewSupported() {
        // The checks short-circuit, so once one fails the later ones are not run.
        return hasCamera() && hasSensors() && hasPosition();
    }

    void showUnsupportedDialog() {
        Bundle args = new Bundle();
        // Each flag is true when that condition is missing. The checks run again here, so the
        // dialog shows the state at the moment it opens.
        args.putBoolean("com.selvirex.wi_fish.fragment.DialogFragment.camera", !hasCamera());
        args.putBoolean("com.selvirex.wi_fish.fragment.DialogFragment.sensors", !hasSensors());
        args.putBoolean("com.selvirex.wi_fish.fragment.DialogFragment.position", !hasPosition());
        ArNotSupportedDialog dialog = new ArNotSupportedDialog();
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "ar_not_supported");
    }
}
