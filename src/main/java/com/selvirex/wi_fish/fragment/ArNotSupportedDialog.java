/*
 * A frameless dialog for the augmented-reality screen that reuses the add-waypoint error layout.
 * It ticks the camera, sensor and GPS boxes from three boolean arguments and closes on its cancel
 * button.
 */
package com.selvirex.wi_fish.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selvirex.wi_fish.R;

/**
 * Dialog to inform the user that he needs additional features to start
 * Augmented reality view.
 */
public class ArNotSupportedDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the frameless
        // CustomDialog style to apply.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Read without a null check, so the caller must set arguments; a missing key gives false
        // and leaves its box unticked.
        final Bundle args = getArguments();

        final LinearLayout result = (LinearLayout) inflater.inflate(
                R.layout.fragment_add_waypoint_error, container, false);

        // The three keys carry the DialogFragment prefix, not this class's name, so callers must
        // use exactly these strings.
        final CheckBox camera = (CheckBox) result.findViewById(R.id.add_waypoint_error_camera);
        camera.setChecked(
                args.getBoolean("com.selvirex.wi_fish.fragment.DialogFragment.camera"));
        final CheckBox sensors = (CheckBox) result.findViewById(R.id.add_waypoint_error_sensor);
        sensors.setChecked(
                args.getBoolean("com.selvirex.wi_fish.fragment.DialogFragment.sensors"));
        final CheckBox gps = (CheckBox) result.findViewById(R.id.add_waypoint_error_gps);
        gps.setChecked(
                args.getBoolean("com.selvirex.wi_fish.fragment.DialogFragment.position"));

        // Cancel only dismisses; nothing is reported back to the caller.
        result.findViewById(R.id.add_waypoint_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        return result;
    }

}
