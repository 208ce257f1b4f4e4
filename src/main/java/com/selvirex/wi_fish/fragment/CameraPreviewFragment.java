/*
 * Shows a live camera preview under an augmented-reality overlay and a radar. The surface callback
 * opens the camera when the preview surface appears and computes a perspective projection matrix
 * from its view angle and preview size. It sets focus and starts the preview on each surface
 * change and releases the camera when the surface goes. ArView reads that same matrix through
 * matrixAccess. onCreateView opens a WaypointStore and registers the overlay's waypoint callback;
 * onDestroyView removes it and closes the store. fovListener shows a left or right arrow from
 * radar reports. The pause and snapshot action-bar items are hidden until the view is destroyed.
 */
package com.selvirex.wi_fish.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.view.ArView;
import com.selvirex.wi_fish.view.MatrixAccessCallback;
import com.selvirex.wi_fish.view.RadarView;

import java.io.IOException;
import java.util.List;

/**
 * Fragment to show augmented reality view.
 */
public class CameraPreviewFragment extends Fragment implements ArView.AnglesCallback {

    private static final String TAG =
            CameraPreviewFragment.class.getSimpleName();

    /**
     * A 4x4 matrix in the 16-float layout of android.opengl.Matrix. The surface callback writes
     * into this same array and ArView gets the array itself, so later rewrites reach the overlay.
     */
    private float[] projectionMatrix = new float[16];
    // Surface callback managing the camera and the projection matrix
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        // Link from the given possible orientations to its given angles.
        private final int[] orientations = {90, 0, 270, 180};

        // The open camera.
        private Camera camera = null;

        // Sets the parameters of the open camera updating field of view in the radar view
        private void applyCameraParameters(
                SurfaceHolder holder, int width, int height) throws IOException {
            // With no open camera, neither the radar field of view nor the focus mode is updated.
            if (camera != null) {
                final Camera.Parameters parameters = camera.getParameters();
                if (radarView != null) {
                    float fov;
                    // Surface shape picks the angle. For example, a 1920x1080 surface uses the
                    // horizontal view angle and a 1080x1920 surface the vertical one.
                    if (width > height) {
                        fov = parameters.getHorizontalViewAngle();
                    } else {
                        fov = parameters.getVerticalViewAngle();
                    }
                    radarView.setFieldOfView(fov);
                }

                // Continuous-video focus is preferred, then auto; if neither is supported the
                // camera keeps its default mode.
                List<String> modes = parameters.getSupportedFocusModes();
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                // Parameters are applied first, then the display is attached, and only then does
                // the preview start, since the preview needs a surface.
                camera.setParameters(parameters);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        }

        // Width of the last surface change; -10 while no surface has been set up.
        private int lastWidth = -10;

        // A first change after creation leaves lastWidth at -10 and skips the reopen. Any later
        // change, such as a rotation, closes the camera and reopens it, which recomputes display
        // orientation and matrix for the new size.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // On a repeated change the camera is closed and opened again.
            if (lastWidth != -10) {
                surfaceDestroyed(holder);
                surfaceCreated(holder);
            }
            lastWidth = w;

            try {
                // surfaceCreated may have failed to open the camera, which leaves camera null.
                if (camera != null) {
                    applyCameraParameters(holder, w, h);
                } else {
                    // No camera: using a default field of view
                    final float fov = 50;
                    // For a 1080x1920 surface the ratio is 0.5625. The near and far planes are 10
                    // and 5800, as in surfaceCreated.
                    final float ratio = (float) w / h;

                    Log.d(TAG, "Camera angle = " + fov + ";  screen ratio = " + ratio);
                    Matrix.perspectiveM(projectionMatrix, 0,
                            fov, ratio, 10.0F, 5800.0F);

                    // With camera null this call returns without doing anything.
                    applyCameraParameters(holder, w, h);
                }
            } catch (IOException ex) {
                // Ignore
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Camera.open returns the first back-facing camera or null; exceptions such as a
                // busy camera or missing permission also leave it null.
                camera = Camera.open();
            } catch (Exception ex) {
                // Camera null is handled below.
            }
            if (camera != null) {
                final Camera.Parameters parameters = camera.getParameters();

                // The display rotation (0 to 3) indexes orientations. For example, rotation 0
                // turns the preview by 90 degrees and rotation 1 by 0.
                final int displayRotation = getActivity().getWindowManager()
                        .getDefaultDisplay().getRotation();
                final int cameraOrientation = orientations[displayRotation];
                camera.setDisplayOrientation(cameraOrientation);

                // Collecting parameters...
                final boolean needsRotation = cameraOrientation == orientations[0] ||
                        cameraOrientation == orientations[2];

                // At 90 or 270 degrees the preview size is swapped. For example, a 1280x720
                // preview becomes 720 wide and 1280 high, a ratio of 0.5625.
                final float previewWidth = needsRotation ?
                        parameters.getPreviewSize().height :
                        parameters.getPreviewSize().width;
                final float previewHeight = needsRotation ?
                        parameters.getPreviewSize().width :
                        parameters.getPreviewSize().height;

                final float fov = needsRotation ?
                        parameters.getHorizontalViewAngle() : parameters.getVerticalViewAngle();
                final float ratio = previewWidth / previewHeight;

                // ... and calculating projection matrix
                Log.d(TAG, "Camera angle = " + fov + ";  screen ratio = " + ratio);
                Matrix.perspectiveM(
                        projectionMatrix, 0, fov, ratio,
                        10.0F, 5800.0F);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Closing and releasing camera resources.
            if (camera != null) {
                // The preview is stopped before release, and camera is cleared so later callbacks
                // see no open camera.
                camera.stopPreview();
                camera.release();
                camera = null;
            }

            // Reset so the next surfaceChanged after a new surface counts as the first.
            lastWidth = -10;
        }
    };

    /**
     * Callback to transfer projection matrix to ArView
     */
    private final MatrixAccessCallback matrixAccess = new MatrixAccessCallback() {

        @Override
        public float[] getProjectionMatrix() {
            return projectionMatrix;
        }
    };

    /**
     * Callback to react to position of the selected position in relation to the camera FOV
     */
    private final RadarView.OutsideFovListener fovListener =
            new RadarView.OutsideFovListener() {

        @Override
        public void onWaypointInFov() {
            // The arrows are found in onCreateView before this listener is registered with the
            // radar, so they are set whenever it fires.
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }

        @Override
        public void onWaypointOutOfFov(float angle) {
            // A negative angle shows the left arrow; zero or positive shows the right one.
            if (angle < 0) {
                arrowLeft.setVisibility(View.VISIBLE);
                arrowRight.setVisibility(View.GONE);
            } else {
                arrowLeft.setVisibility(View.GONE);
                arrowRight.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNoWaypointInFov() {
            // No selection is shown as a waypoint in the field of view: no arrow
            onWaypointInFov();
        }
    };

    // Encapsulated waypoint and sensor data storage
    private WaypointStore waypointStore;
    private ArView arView;

    private View arrowLeft;
    private View arrowRight;
    private RadarView radarView;

    /**
     * Needs the activity to be attached. It hides or shows both items only when the custom
     * action-bar view exists, and it expects that view to contain both ids.
     */
    private void setActionBarVisibility(int visibility) {
        final ActionBar actionbar = this.getActivity().getActionBar();
        if (actionbar != null) {
            final View customView = actionbar.getCustomView();
            if (customView != null) {
                final View pauseView = customView.findViewById(R.id.action_bar_pause);
                pauseView.setVisibility(visibility);
                final View snapshotView = customView.findViewById(R.id.action_bar_snapshot);
                snapshotView.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarVisibility(View.GONE);
        // The instance survives configuration changes, including the surface callback with its
        // camera field, while onCreateView runs again and reopens the store.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final RelativeLayout result =
                (RelativeLayout) inflater.inflate(R.layout.camera_preview_screen, container,
                        false);

        //Initializing surface holder to manage camera operations:
        final SurfaceView surfaceStreamer = (SurfaceView)
                result.findViewById(R.id.camera_preview_streamer);
        // Registered before returning so the camera lifecycle follows the surface.
        surfaceStreamer.getHolder().addCallback(surfaceCallback);

        //Initializing Waypoint and sensor processor:
        waypointStore = WaypointStore.open(getActivity());

        // Initializing view to paint waypoints:
        arView = (ArView) result.findViewById(R.id.camera_preview_overlay);
        // Paired with removeListener in onDestroyView; the same callback object must be passed
        // there.
        waypointStore.addListener(arView.getWaypointCallback());
        arView.setMatrixAccessCallback(matrixAccess);
        // The Handler is bound to the thread running onCreateView, the main thread.
        arView.setUIHandler(new Handler()); //using Activity thread for processing UI requests

        arrowLeft = result.findViewById(R.id.camera_preview_arrow_left);
        arrowRight = result.findViewById(R.id.camera_preview_arrow_right);
        radarView = (RadarView) result.findViewById(R.id.camera_preview_radar);
        radarView.setWaypointOutsideFovListener(fovListener);
        // Gives the overlay the radar so it can feed waypoint positions to it.
        arView.setRadar(radarView);

        return result;
    }

    /**
     * Orientation updates are ignored here.
     */
    @Override
    public void onOrientation(float pitch, float roll, float yaw) {
        // Not used here.
    }

    @Override
    public void onDestroyView() {
        // The action-bar items are restored before the view is torn down.
        setActionBarVisibility(View.VISIBLE);
        super.onDestroyView();
        //Releasing unused resources and stopping
        //registered listeners/observers
        arView.release();
        // The listener is removed before the store is closed.
        waypointStore.removeListener(arView.getWaypointCallback());
        waypointStore.close();
    }
}
