package com.selvirex.wi_fish.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.data.unit.DistanceUnit;
import com.selvirex.wi_fish.data.LocationProvider;

import java.util.Locale;

/**
 * Gets called by clicking on trace and shows depth and range of the clicked point in the trace,
 * and gives the ability to user to save that point information as Waypoint.
 */
public class TracePointDetailsDialog extends DialogFragment {

    /**
     * Set once the add-waypoint dialog has been opened. onDismiss then leaves the trace paused.
     */
    private boolean waypointAdded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(
                DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Bundle args = getArguments();
        // The caller must provide the unit, range and depth.
        if (args == null) {
            throw new IllegalArgumentException(
                    "There is no values provided for the user action");
        }

        final Activity activity = getActivity();
        if (activity instanceof SonarTraceActivity) {
            final SonarTraceActivity sonarActivity = (SonarTraceActivity) activity;
            // The trace is paused while the details are shown, toggling only when it is still
            // running.
            if (!sonarActivity.isPaused()) {
                sonarActivity.togglePause(null);
                // Noted in the arguments, which a dialog made again after a rotation gets too.
                args.putBoolean("com.selvirex.wi_fish.fragment.TracePointDetailsDialog.pausedHere", true);
            }
        }

        // unit of the measured values
        final DistanceUnit unit =
                DistanceUnit.fromCode(args.getByte(
                        "com.selvirex.wi_fish.fragment.TracePointDetailsDialog.unit"));
        // Range and depth arrive as floats and are truncated to int before conversion, e.g. 12.9
        // becomes 12.
        final String unitCaption = unit.getCaption();
        // measured values (converted from raw int to unit specific)
        final int rangeValue = unit.convert((int) args.getFloat(
                "com.selvirex.wi_fish.fragment.TracePointDetailsDialog.range"));
        final int depthValue = unit.convert((int) args.getFloat(
                "com.selvirex.wi_fish.fragment.TracePointDetailsDialog.depth"));

        final RelativeLayout result =
                (RelativeLayout) inflater.inflate(
                        R.layout.fragment_trace_details, container, false);

        final TextView traceDetails = (TextView) result.findViewById(R.id.trace_details_text);
        // Shows depth on the first line and range on the second, with the unit caption right after
        // each number.
        traceDetails.setText(String.format(Locale.getDefault(), "%s: %d%s\n%s: %d%s",
                activity.getString(R.string.depth),
                depthValue, unitCaption,
                activity.getString(R.string.range),
                rangeValue, unitCaption));

        // add waypoint button
        final View createWaypoint =
                result.findViewById(R.id.trace_details_button);
        createWaypoint.setOnClickListener(clickListener);

        return result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // togglePause flips the state, so this resumes the trace only if this dialog paused it
        // and it is paused at this point; a trace the user had paused stays paused.
        if (!waypointAdded && getArguments().getBoolean("com.selvirex.wi_fish.fragment.TracePointDetailsDialog.pausedHere")) {
            final Activity activity = getActivity();
            if (activity instanceof SonarTraceActivity) {
                final SonarTraceActivity sonarActivity = (SonarTraceActivity) activity;
                if (sonarActivity.isPaused()) {
                    sonarActivity.togglePause(null);
                }
            }
        }
        super.onDismiss(dialog);
    }

    /**
     * Sets call back to the Add Waypoint button to react on its clicks
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final Location location = LocationProvider.getInstance(getActivity()).getLastLocation();
            if (location == null) {
                Toast.makeText(getActivity(),
                        R.string.no_location, Toast.LENGTH_LONG).show();
            } else {
                final AddWaypointDialog addWaypoint = new AddWaypointDialog();

                // send these arguments on to the added dialog, with the depth also under the
                // key that dialog reads
                final Bundle args = new Bundle(getArguments());
                args.putFloat("com.selvirex.wi_fish.fragment.AddWaypointDialog.depth",
                        args.getFloat("com.selvirex.wi_fish.fragment.TracePointDetailsDialog.depth"));
                // and the water temperature the trace screen has, when the sounder sent one
                final Activity activity = getActivity();
                if (activity instanceof SonarTraceActivity
                        && ((SonarTraceActivity) activity).getWaterTemperature() != -32768) {
                    args.putInt("com.selvirex.wi_fish.fragment.AddWaypointDialog.temperature",
                            ((SonarTraceActivity) activity).getWaterTemperature());
                }
                addWaypoint.setArguments(args);

                addWaypoint.show(getFragmentManager(), "add_waypoint");
                // Must be set before dismiss(), whose onDismiss reads it.
                waypointAdded = true;
            }
            // The dialog closes in both cases, whether or not a location was known.
            dismiss();
        }
    };
}
