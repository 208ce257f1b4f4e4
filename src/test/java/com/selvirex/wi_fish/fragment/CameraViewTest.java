/*
 * Robolectric tests of the camera preview screen as FragmentHolder shows it, driven through
 * AppHost text commands for sensors, position, taps, waits and clicks. The first test seeds the
 * waypoint store and boots the screen. It then feeds an orientation and a position and checks the
 * radar's targets, tap selection, the edge arrows and two-finger selection. The second test takes
 * away the camera feature and the rotation-vector sensor, replays the editor's activity result,
 * and checks which lacks the "ar_not_supported" dialog ticks as each one comes back. Static
 * singletons are cleared before each test, and the host is closed after it.
 */
package com.selvirex.wi_fish.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.WaypointSymbol;
import com.selvirex.wi_fish.view.GestureContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraViewTest {

    /**
     * A name=value extra for host.boot that names CameraPreviewFragment as the fragment the holder
     * shows.
     */
    private static final String CAMERA_VIEW = "com.selvirex.wi_fish.activity.FragmentHolder.extra.fragment="
            + CameraPreviewFragment.class.getName();
    /**
     * JUnit builds a new instance for each test, so every test gets its own host, which close()
     * releases.
     */
    private final AppHost host = new AppHost();

    @Before
    public void freshSingletons() {
        // The app's shared store and position outlive a test's application
        ReflectionHelpers.setStaticField(LocationProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(WaypointStore.class, "instance", null);
        // The open counter is reset together with the instance, so the next open counts from zero.
        ReflectionHelpers.setStaticField(WaypointStore.class, "openCount", 0);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void showsWaypointsAroundTheViewerAndPointsToTheSelectedOne() throws Exception {
        // The store is opened and filled before boot, so the fragment finds the waypoints when it
        // loads; it is closed at the end of the test.
        WaypointStore store = WaypointStore.open(RuntimeEnvironment.getApplication());
        // Coordinates go longitude first, then latitude, so North lies 0.001° of latitude above
        // the viewer placed at latitude 59.0, longitude 10.0.
        store.addWaypoint(new Waypoint("North", WaypointSymbol.values()[0], 10.0, 59.001));
        Waypoint east = new Waypoint("East", WaypointSymbol.values()[1], 10.002, 59.0);
        store.addWaypoint(east);
        // Beyond east shares East's latitude at twice the longitude offset (0.004 against 0.002),
        // so it lies on the same bearing but farther off.
        store.addWaypoint(new Waypoint("Beyond east", WaypointSymbol.values()[1], 10.004, 59.0));
        host.boot("FragmentHolder", CAMERA_VIEW);
        Fragment fragment = host.top().getFragmentManager().findFragmentById(R.id.fragment_holder);
        assertTrue(fragment instanceof CameraPreviewFragment);
        View root = fragment.getView();
        // Reads the Camera out of the fragment's private surfaceCallback, so its shadow can
        // confirm that the preview started.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "surfaceCallback"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        host.command("sensor rotation 0.5 -0.5 -0.5"); // upright, the camera facing east
        // The location command takes latitude first, unlike the Waypoint constructor.
        host.command("location 59.0 10.0");
        // All three stored waypoints reach the radar view's pendingTargets list.
        List<?> scene = ReflectionHelpers.getField(root.findViewById(R.id.camera_preview_radar), "pendingTargets");
        assertEquals(3, scene.size());
        // East lies ahead, mid-screen, in front of Beyond east: a tap there selects the nearer
        int[] at = new int[2];
        View overlay = root.findViewById(R.id.camera_preview_overlay);
        overlay.getLocationInWindow(at);
        // The tap command takes window coordinates, so the overlay's window offset is added to 40%
        // of its width and 52% of its height.
        host.command("tap " + (at[0] + overlay.getWidth() * 0.4) + " " + (at[1] + overlay.getHeight() * 0.52));
        assertEquals(east, store.getSelectedWaypoint());

        View left = root.findViewById(R.id.camera_preview_arrow_left), right = root.findViewById(R.id.camera_preview_arrow_right);
        host.command("sensor rotation 0.7071 0 0"); // turned north: East is off to the right
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        host.command("sensor rotation 0.5 -0.5 -0.5"); // back to it: no arrow
        assertEquals(View.GONE, right.getVisibility());

        // A first finger on open sky selects nothing; a second one on East selects it
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer needs its own id; the first keeps the default 0.
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Events sent straight to the overlay use view-local coordinates, so no window offset is
        // added here, unlike the tap command above.
        coords[0].x = coords[0].y = 5;
        coords[1].x = overlay.getWidth() * 0.4f;
        coords[1].y = overlay.getHeight() * 0.52f;
        // A pointer count of 1 means only finger 0 at (5, 5) is down.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(null, store.getSelectedWaypoint());
        // Packs pointer index 1 into the action's index bits: ACTION_POINTER_DOWN is 5, and 1 << 8
        // adds 0x100, giving 0x105.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // A pointer count of 2 now includes finger 1 at East's spot on screen.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, secondDown, 2, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(east, store.getSelectedWaypoint());
        store.close();
    }

    @Test
    public void tellsWhatTheDeviceLacksWhenTheEditorSwitchesToTheCamera() throws Exception {
        // The screen boots on a full device; only the later switch to the camera meets the removed
        // features.
        host.boot("FragmentHolder", CAMERA_VIEW);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor is kept in a variable so it can be added back below.
        shadowOf(sensors).removeSensor(rotation);
        // What the waypoint editor hands back after its camera button
        Intent result = new Intent().putExtra("com.selvirex.wi_fish.activity.FragmentHolder.extra.nextView",
                GestureContainer.ScreenId.CAMERA);
        // Delivers a RESULT_OK result under request code 10, as if the editor had returned, with
        // nextView set to the CAMERA screen.
        shadowOf(host.top()).callOnActivityResult(10, Activity.RESULT_OK, result);
        // Lets posted work run before the dialog is looked up.
        host.command("wait 0.2");
        DialogFragment dialog = (DialogFragment) host.top().getFragmentManager().findFragmentByTag("ar_not_supported");
        // No position has been given yet in this test, so GPS is ticked along with the camera and
        // the sensor.
        for (int id : new int[] {R.id.add_waypoint_error_camera, R.id.add_waypoint_error_sensor, R.id.add_waypoint_error_gps}) {
            assertTrue(((CheckBox) dialog.getDialog().findViewById(id)).isChecked());
        }
        host.command("click add_waypoint_cancel");

        // The accelerometer and the compass were there all along: the rotation vector ArView follows is what counts
        shadowOf(sensors).addSensor(rotation);
        // A position fix now clears the GPS lack, leaving only the camera missing.
        host.command("location 59.0 10.0");
        shadowOf(host.top()).callOnActivityResult(10, Activity.RESULT_OK, result);
        host.command("wait 0.2");
        dialog = (DialogFragment) host.top().getFragmentManager().findFragmentByTag("ar_not_supported");
        assertTrue(((CheckBox) dialog.getDialog().findViewById(R.id.add_waypoint_error_camera)).isChecked());
        assertFalse(((CheckBox) dialog.getDialog().findViewById(R.id.add_waypoint_error_sensor)).isChecked());
        assertFalse(((CheckBox) dialog.getDialog().findViewById(R.id.add_waypoint_error_gps)).isChecked());
        host.command("click add_waypoint_cancel");

        // With the camera feature back, nothing is lacking, so no dialog should appear.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(host.top()).callOnActivityResult(10, Activity.RESULT_OK, result);
        host.command("wait 0.2");
        Fragment shown = host.top().getFragmentManager().findFragmentById(R.id.fragment_holder);
        // The camera fragment is shown and was created with no arguments.
        assertTrue(shown instanceof CameraPreviewFragment && shown.getArguments() == null);
    }
}
