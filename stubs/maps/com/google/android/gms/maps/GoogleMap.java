// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * The map: its markers, camera, listeners and the one open info window, drawn by a
 * MapCanvasView. Use it on the main thread. Animations are applied at once, like moves.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        /** True consumes the click; false lets the map centre on the marker and open its window. */
        boolean onMarkerClick(Marker marker);
    }

    /** Info window click listener. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Info window close listener. */
    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    /** Map long click listener, given the point under the finger. */
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    /** Makes info windows; with no adapter, or both null, a marker has no window here. */
    public interface InfoWindowAdapter {
        /** The whole window, drawn as it is. */
        View getInfoWindow(Marker marker);
        /** The window's contents, drawn in a white frame; asked only when getInfoWindow(marker) is null. */
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerDragListener {
        /** Drag started. */
        void onMarkerDragStart(Marker marker);
        /** Marker moved; its position is already updated. */
        void onMarkerDrag(Marker marker);
        /** Drag ended. */
        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        /** A touch gesture on the map. */
        int REASON_GESTURE = 1;
        /** A map action on the user's behalf: centring on a clicked marker. */
        int REASON_API_ANIMATION = 2;
        /** A move or animate call by the app. */
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final int FRAME_PADDING = 12;

    final MapCanvasView view;
    /** In the order added; later ones are drawn above earlier ones of the same z-index. */
    final ArrayList<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    CameraPosition camera = new CameraPosition.Builder().build();
    OnMarkerClickListener markerClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    OnMapLongClickListener mapLongClickListener;
    OnMarkerDragListener markerDragListener;
    OnCameraMoveStartedListener cameraMoveStartedListener;
    private InfoWindowAdapter infoWindowAdapter;
    Marker infoWindowMarker;
    Bitmap infoWindowBitmap;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void onMarkerChanged(Marker marker) {
            view.postInvalidate();
        }

        @Override
        public void onMarkerRemoved(Marker marker) {
            if (markers.remove(marker) && marker == infoWindowMarker)
                closeInfoWindow(false);
            view.postInvalidate();
        }

        @Override
        public void onInfoWindowRequest(Marker marker, boolean show) {
            if (show && markers.contains(marker))
                showInfoWindow(marker);
            else if (!show && marker == infoWindowMarker)
                closeInfoWindow(true);
        }
    };

    GoogleMap(Context context) {
        view = new MapCanvasView(context, this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    /** Returns the camera position. */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        moveCamera(update.applyTo(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Animates the camera (moved at once here). */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update.applyTo(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Clears the map: every marker goes, and an open info window closes without a close call. */
    public void clear() {
        markers.clear();
        closeInfoWindow(false);
        view.postInvalidate();
    }

    /** Returns the UI settings. */
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Sets the info window click listener. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Sets the info window close listener. */
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    /** Sets the map long click listener. */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /** Draws the map view into a bitmap, handed over later on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(view.snapshot());
            }
        });
    }

    /** Tells the camera move listener, then moves; zoom is kept within 0 to 21. */
    void moveCamera(CameraPosition position, int reason) {
        if (cameraMoveStartedListener != null)
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        camera = CameraUpdate.with(position, position.target, Math.max(0, Math.min(21, position.zoom)));
        view.postInvalidate();
    }

    /** Opens the marker's window, or redraws it if open; another open window closes first. */
    void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker)
            closeInfoWindow(true);
        Bitmap bitmap = renderInfoWindow(marker);
        infoWindowMarker = bitmap != null ? marker : null;
        infoWindowBitmap = bitmap;
        view.postInvalidate();
    }

    void closeInfoWindow(boolean tellListener) {
        Marker marker = infoWindowMarker;
        if (marker == null)
            return;
        infoWindowMarker = null;
        infoWindowBitmap = null;
        view.postInvalidate();
        if (tellListener && infoWindowCloseListener != null)
            infoWindowCloseListener.onInfoWindowClose(marker);
    }

    /** The adapter's view drawn into a bitmap, as info windows are pictures, not live views. */
    private Bitmap renderInfoWindow(Marker marker) {
        if (infoWindowAdapter == null)
            return null;
        View window = infoWindowAdapter.getInfoWindow(marker);
        View content = window != null ? window : infoWindowAdapter.getInfoContents(marker);
        if (content == null)
            return null;
        int maxWidth = view.getWidth() > 0 ? view.getWidth() * 9 / 10 : 1000;
        content.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        if (width <= 0 || height <= 0)
            return null;
        content.layout(0, 0, width, height);
        int padding = window != null ? 0 : FRAME_PADDING;
        Bitmap bitmap = Bitmap.createBitmap(width + 2 * padding, height + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (window == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), 8, 8, paint);
        }
        canvas.translate(padding, padding);
        content.draw(canvas);
        return bitmap;
    }
}
