/*
 * Hosts one full-screen screen at a time (waypoint map, camera preview or waypoint list) in the
 * R.id.fragment_holder container. The first screen comes from a fragment class name in the
 * launching Intent; later screens come from showView or from a screen id returned to
 * onActivityResult. Each switch sets currentFragment and currentView together before a replace
 * transaction, and onBackPressed and takeSnapshot act on currentFragment. The camera is shown only
 * when CameraChecker reports support; otherwise its dialog appears and the current screen stays.
 */
package com.selvirex.wi_fish.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.fragment.AddWaypointDialog;
import com.selvirex.wi_fish.fragment.CameraPreviewFragment;
import com.selvirex.wi_fish.fragment.ViewSwitcherFragment;
import com.selvirex.wi_fish.fragment.WaypointListFragment;
import com.selvirex.wi_fish.fragment.WaypointMapFragment;
import com.selvirex.wi_fish.view.GestureContainer;

import java.lang.reflect.Field;

/**
 * Activity holding one of the fullscreen Fragments such as map and camera preview.
 */
public class FragmentHolder extends Activity implements FragmentHost {

    /**
     * Screen id of the shown fragment; stays null when onCreate got a fragment name that matches
     * none of the three screens.
     */
    private GestureContainer.ScreenId currentView;
    /**
     * Fragment last placed in (or, in onCreate, instantiated for) the container; takeSnapshot
     * calls getView on it, so it must be set by then.
     */
    private Fragment currentFragment;

    /**
     * Built with this activity; onCreate attaches its feedback view only after setContentView, and
     * takeSnapshot hands it the view to capture.
     */
    private final ScreenshotHelper screenshotHelper = new ScreenshotHelper(this);

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public void showView(GestureContainer.ScreenId view) {

        // Stays null when the camera is unsupported or the id is none of the three screens; then
        // nothing is replaced and the shown screen keeps its state.
        Fragment newFragment = null;

        if (view == GestureContainer.ScreenId.MAP) {
            Bundle args = new Bundle();
            newFragment = Fragment.instantiate(
                    this, WaypointMapFragment.class.getName(), args);
        } else if (view == GestureContainer.ScreenId.CAMERA) {
            CameraChecker checker = new CameraChecker(this);
            if (checker.isCameraViewSupported()) {
                Bundle args = new Bundle();
                newFragment = Fragment.instantiate(
                        this, CameraPreviewFragment.class.getName(), args);
            } else {
                checker.showUnsupportedDialog();
            }
        } else if (view == GestureContainer.ScreenId.WAYPOINT_LIST) {
            // The list gets only the two unit values below as arguments, not the launch extras.
            Bundle bundle = new Bundle();
            // The units are the ones the trace screen saved in its own preferences (those of
            // activity.SonarTraceActivity).
            SharedPreferences sp = getSharedPreferences("activity.SonarTraceActivity", MODE_PRIVATE);
            // The stored unit is an int narrowed to a byte. When "dpeth_units" has never been
            // saved it is -1.
            bundle.putByte(
                    "com.selvirex.wi_fish.fragment.WaypointListFragment.distanceUnit",
                    (byte) sp.getInt("dpeth_units", -1));
            // Temperature unit goes in as an int: 1 when "celsius" is true, otherwise 0, which is
            // also the value when it was never saved.
            bundle.putInt(
                    "com.selvirex.wi_fish.fragment.WaypointListFragment.temperatureUnit",
                    sp.getBoolean("celsius", false) ? 1 : 0);
            newFragment = Fragment.instantiate(
                    this, WaypointListFragment.class.getName(), bundle);
        }
        // State changes only once a fragment was actually made, so currentView always names what
        // the container holds.
        if (newFragment != null) {
            currentFragment = newFragment;
            currentView = view;
            // replace removes whatever the container held, so only one screen fragment is attached
            // at a time.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_holder, currentFragment)
                    .commit();
        }
    }

    @Override
    public GestureContainer.ScreenId getCurrentView() {
        return currentView;
    }

    /**
     * Called by a click on the "Add Waypoint" button
     *
     * @param view clicked button
     */
    public void createWaypoint(View view) {
        // Uses the provider's last known fix; with no fix yet the dialog is not opened and a toast
        // is shown instead.
        final Location location = LocationProvider.getInstance(this).getLastLocation();
        if (location != null) {
            double lon = location.getLongitude();
            double lat = location.getLatitude();

            //Show add waypoint screen:
            Bundle args = new Bundle();
            // Longitude goes under positionX and latitude under positionY.
            args.putDouble(
                    "com.selvirex.wi_fish.fragment.AddWaypointDialog.positionX", lon);
            args.putDouble(
                    "com.selvirex.wi_fish.fragment.AddWaypointDialog.positionY", lat);

            final DialogFragment addWaypoint = new AddWaypointDialog();
            addWaypoint.setArguments(args);
            // The same "add_waypoint" tag is used when the trace details dialog opens this dialog.
            addWaypoint.show(getFragmentManager(), "add_waypoint");
        } else {
            Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode and the result code are not looked at; only the nextView extra picks the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int requestResult, Intent data) {
        // A result without an Intent (a screen closed without setting one) is ignored.
        if (data == null) {
            return;
        }
        final Bundle extras = data.getExtras();

        // For any value other than MAP or CAMERA, null included, neither branch runs and
        // currentFragment keeps the fragment already set.
        final GestureContainer.ScreenId nextView = (GestureContainer.ScreenId)
                extras.getSerializable(
                        "com.selvirex.wi_fish.activity.FragmentHolder.extra.nextView");
        if (nextView == GestureContainer.ScreenId.MAP) {
            currentFragment = new WaypointMapFragment();
            // The map receives the whole result extras as its arguments, the nextView entry
            // included.
            currentFragment.setArguments(extras);
            currentView = nextView;
        } else if (nextView == GestureContainer.ScreenId.CAMERA) {
            CameraChecker checker = new CameraChecker(this);
            if (checker.isCameraViewSupported()) {
                currentFragment = new CameraPreviewFragment();
                currentView = nextView;
            } else {
                checker.showUnsupportedDialog();
            }
        }

        // Non-null whenever onCreate has run, since onCreate always instantiates a fragment.
        if (currentFragment != null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, currentFragment)
                    .commit();
        }
    }

    /**
     * Canceling the "Add Waypoint" dialog on the back press.
     */
    @Override
    public void onBackPressed() {
        // True only when the launch Intent named the dialog class, since showView and
        // onActivityResult assign only map, camera or list fragments; its result is sent as false
        // before the default back handling runs.
        if (currentFragment instanceof AddWaypointDialog) {
            ((AddWaypointDialog)currentFragment).finishWithResult(false);
        }
        super.onBackPressed();
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        // Both a missing extras bundle and a missing fragment name stop creation with the same
        // exception.
        if (extras == null) {
            throw new IllegalArgumentException(
                    "Cannot create Activity without defining Fragment");
        }
        final String fragmentName =
                extras.getString("com.selvirex.wi_fish.activity.FragmentHolder.extra.fragment");
        if (fragmentName == null) {
            throw new IllegalArgumentException(
                    "Cannot create Activity without defining Fragment");
        }

        // The class name is mapped to a screen id; any other name leaves currentView null while
        // that fragment is still shown.
        currentView = null;
        if (fragmentName.equals(WaypointMapFragment.class.getName())) {
            currentView = GestureContainer.ScreenId.MAP;
        } else if (fragmentName.equals(CameraPreviewFragment.class.getName())) {
            currentView = GestureContainer.ScreenId.CAMERA;
        } else if (fragmentName.equals(WaypointListFragment.class.getName())) {
            currentView = GestureContainer.ScreenId.WAYPOINT_LIST;
        }

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater li = getLayoutInflater();
            LinearLayout base = (LinearLayout) li.inflate(R.layout.action_bar_sonar, null);

            // The first child of the shared action-bar layout is hidden on this screen.
            base.getChildAt(0).setVisibility(View.GONE);
            actionBar.setCustomView(base);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            clearPermanentMenuKey();
        }

        // The fragment receives the whole launch extras as arguments, including the fragment-name
        // entry.
        currentFragment = Fragment.instantiate(
                this, fragmentName, extras);

        // The layout must be set before findViewById and before a replace into
        // R.id.fragment_holder, which only exists once it is inflated.
        setContentView(R.layout.fragment_holder);
        screenshotHelper.attachViews(null, null,
                findViewById(R.id.screenshot_feedback_view));

        // The list takes its units from the trace screen's preferences, as showView gives them.
        if (currentView == GestureContainer.ScreenId.WAYPOINT_LIST) {
            // showView builds a new list fragment, so the instance made above is replaced and the
            // launch extras never reach the list.
            showView(currentView);
            return;
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, currentFragment).commit();
    }

    /**
     * The switcher is created with the settings action-bar item id and shown under a fixed tag.
     */
    public void showViewSwitcher(View button) {
        final DialogFragment settingMenu = ViewSwitcherFragment.newInstance(
                R.id.action_bar_settings);
        settingMenu.show(getFragmentManager(), "view_switcher_dialog");
    }

    /**
     * Takes a snapshot of the currently shown view
     * @param button clicked button
     */
    public void takeSnapshot(View button) {
        // This local View shadows the currentView field, which is a screen id.
        final View currentView = currentFragment.getView();

        screenshotHelper.setSnapshotViews(null, null, currentView);
        // Only the map takes its own snapshot through the helper; every other fragment, the camera
        // preview included, is recorded as WAYPOINT_LIST and captured at once.
        if (currentFragment instanceof WaypointMapFragment) {
            screenshotHelper.setScreen(GestureContainer.ScreenId.MAP);
            final WaypointMapFragment mapFragment = (WaypointMapFragment) currentFragment;
            mapFragment.takeSnapshot(screenshotHelper);
        } else {
            screenshotHelper.setScreen(GestureContainer.ScreenId.WAYPOINT_LIST);
            screenshotHelper.onSnapshot(null, -1);
        }
    }

    /**
     * Sets ViewConfiguration's sHasPermanentMenuKey field to false through reflection, so this
     * configuration reports no hardware menu key. Any exception is swallowed and leaves the
     * setting as it was.
     */
    private void clearPermanentMenuKey() {
        try {
            final ViewConfiguration config = ViewConfiguration.get(this);
            final Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            // Ignore
        }
    }
}
