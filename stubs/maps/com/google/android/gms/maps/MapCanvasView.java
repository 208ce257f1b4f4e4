// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Draws a GoogleMap and turns touches into its listener calls. The projection is equirectangular
 * around the camera target, 256 * 2^zoom pixels per 360 degrees, turned by the camera bearing;
 * tilt is ignored, and there are no tiles, only a plain background under the markers. A tap hits
 * the info window, else a marker, else the map (closing the window). A long press on a draggable
 * marker then a move drags it; elsewhere a long press is a map long click. A drag pans the map.
 */
final class MapCanvasView extends View {

    private static final float TOUCH_SLOP_DP = 8;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestures;
    private final RectF infoWindowRect = new RectF();
    /** Whether this touch gesture has told the camera move listener yet. */
    private boolean panReported;
    private Marker dragged;
    private float dragDx;
    private float dragDy;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        // Only taps, long presses and scrolls are handled, unlike Google Maps, which also has
        // pinch zoom, rotate and tilt gestures; here the camera moves only by one-finger panning
        // or by calls from the app.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                tap(event.getX(), event.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                longPress(event.getX(), event.getY());
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                pan(distanceX, distanceY);
                return true;
            }
        });
    }

    /** Pixels per degree. */
    private double scale() {
        // This counts raw pixels, whereas Google Maps makes the world 256 dp wide at zoom 0; so on
        // a screen with density 2, the same zoom shows twice as many degrees here.
        return 256 * Math.pow(2, map.camera.zoom) / 360;
    }

    private PointF project(LatLng point) {
        CameraPosition camera = map.camera;
        double dLng = point.longitude - camera.target.longitude;
        dLng = dLng >= 180 ? dLng - 360 : dLng < -180 ? dLng + 360 : dLng;
        // Latitude maps to y in a straight line, unlike the Web Mercator projection of Google
        // Maps, so points away from the target, more so far from the equator, land at other places
        // than on a real map.
        double dx = dLng * scale(), dy = (camera.target.latitude - point.latitude) * scale();
        double turn = Math.toRadians(-camera.bearing);
        return new PointF((float) (getWidth() / 2f + dx * Math.cos(turn) - dy * Math.sin(turn)),
                (float) (getHeight() / 2f + dx * Math.sin(turn) + dy * Math.cos(turn)));
    }

    private LatLng unproject(float x, float y) {
        CameraPosition camera = map.camera;
        double dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        double turn = Math.toRadians(camera.bearing);
        double east = dx * Math.cos(turn) - dy * Math.sin(turn), south = dx * Math.sin(turn) + dy * Math.cos(turn);
        return new LatLng(camera.target.latitude - south / scale(), camera.target.longitude + east / scale());
    }

    Bitmap snapshot() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Markers from bottom to top: by z-index, then in the order added. */
    private ArrayList<Marker> drawOrder() {
        ArrayList<Marker> order = new ArrayList<>(map.markers);
        order.sort(Comparator.comparingDouble(Marker::getZIndex));
        return order;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 236, 226));
        for (Marker marker : drawOrder()) {
            PointF point = project(marker.getPosition());
            marker.draw(canvas, point.x, point.y, map.camera.bearing, paint);
        }
        if (!infoWindowRect().isEmpty())
            canvas.drawBitmap(map.infoWindowBitmap, infoWindowRect.left, infoWindowRect.top, paint);
    }

    /** Where the open info window is now (empty when none): above its marker's icon, centred on it. */
    private RectF infoWindowRect() {
        infoWindowRect.setEmpty();
        Bitmap window = map.infoWindowBitmap;
        if (map.infoWindowMarker != null && window != null) {
            PointF point = project(map.infoWindowMarker.getPosition());
            RectF box = map.infoWindowMarker.getBounds(point.x, point.y);
            infoWindowRect.set(box.centerX() - window.getWidth() / 2f, box.top - window.getHeight(),
                    box.centerX() + window.getWidth() / 2f, box.top);
        }
        return infoWindowRect;
    }

    /** The top marker under x, y, or null. */
    private Marker markerAt(float x, float y) {
        ArrayList<Marker> order = drawOrder();
        float slop = TOUCH_SLOP_DP * getResources().getDisplayMetrics().density;
        for (int i = order.size() - 1; i >= 0; i--) {
            PointF point = project(order.get(i).getPosition());
            RectF box = order.get(i).getBounds(point.x, point.y);
            box.inset(-slop, -slop);
            if (box.contains(x, y))
                return order.get(i);
        }
        return null;
    }

    private void pan(float dx, float dy) {
        if (dragged != null)
            return;
        if (!panReported && map.cameraMoveStartedListener != null)
            map.cameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        panReported = true;
        map.camera = CameraUpdate.with(map.camera, unproject(getWidth() / 2f + dx, getHeight() / 2f + dy), map.camera.zoom);
        invalidate();
    }

    private void tap(float x, float y) {
        if (map.infoWindowMarker != null && infoWindowRect().contains(x, y)) {
            if (map.infoWindowClickListener != null)
                map.infoWindowClickListener.onInfoWindowClick(map.infoWindowMarker);
            return;
        }
        Marker marker = markerAt(x, y);
        // A tap anywhere but on the open window's own marker closes that window first.
        if (marker != map.infoWindowMarker)
            map.closeInfoWindow(true);
        if (marker == null || !map.markers.contains(marker))
            return;
        if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
            map.moveCamera(CameraUpdate.with(map.camera, marker.getPosition(), map.camera.zoom),
                    GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION);
            if (map.markers.contains(marker))
                map.showInfoWindow(marker);
        }
    }

    private void longPress(float x, float y) {
        if (infoWindowRect().contains(x, y))
            return;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        Marker marker = markerAt(x, y);
        if (marker != null && marker.isDraggable()) {
            dragged = marker;
            PointF point = project(marker.getPosition());
            dragDx = point.x - x;
            dragDy = point.y - y;
            if (map.markerDragListener != null)
                map.markerDragListener.onMarkerDragStart(marker);
        } else if (map.mapLongClickListener != null)
            map.mapLongClickListener.onMapLongClick(unproject(x, y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            panReported = false;
        gestures.onTouchEvent(event);
        Marker marker = dragged;
        if (marker != null && action == MotionEvent.ACTION_MOVE) {
            marker.setPosition(unproject(event.getX() + dragDx, event.getY() + dragDy));
            if (map.markerDragListener != null)
                map.markerDragListener.onMarkerDrag(marker);
        } else if (marker != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragged = null;
            if (map.markerDragListener != null)
                map.markerDragListener.onMarkerDragEnd(marker);
        }
        return true;
    }
}
