// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** A marker on the map, made by GoogleMap.addMarker. Use it on the main thread. */
public final class Marker {

    /** Where a marker reports its changes. Only the stand-in's GoogleMap implements this. */
    public interface Host {
        void onMarkerChanged(Marker marker);
        void onMarkerRemoved(Marker marker);
        void onInfoWindowRequest(Marker marker, boolean show);
    }

    /** Radius in pixels of the dot drawn for a marker without an icon. */
    private static final float DOT_RADIUS = 12;

    private final Host host;
    private final String title;
    private final String snippet;
    private final float anchorU;
    private final float anchorV;
    private final boolean draggable;
    private final boolean flat;
    private final float zIndex;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private Object tag;

    public Marker(MarkerOptions options, Host host) {
        if (options.position == null)
            throw new IllegalArgumentException("no position in MarkerOptions");
        this.host = host;
        title = options.title;
        snippet = options.snippet;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
        flat = options.flat;
        zIndex = options.zIndex;
        position = options.position;
        icon = options.icon;
        rotation = options.rotation;
    }

    /** Removes the marker from the map. An open info window goes with it, without a close call. */
    public void remove() {
        host.onMarkerRemoved(this);
    }

    /** Returns the position. */
    public LatLng getPosition() {
        return position;
    }

    /** Shows (or redraws) this marker's info window, closing any other one. */
    public void showInfoWindow() {
        host.onInfoWindowRequest(this, true);
    }

    /** Hides this marker's info window, if open; the map's close listener hears of it. */
    public void hideInfoWindow() {
        host.onInfoWindowRequest(this, false);
    }

    /** Returns the tag set by setTag. */
    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        // Reports to the host at once on the calling thread; unlike the Maps library, no method
        // here checks that it runs on the main thread.
        host.onMarkerChanged(this);
    }

    public void setPosition(LatLng position) {
        // A null position is accepted, while the Maps library's setPosition rejects it.
        this.position = position;
        host.onMarkerChanged(this);
    }

    /** Sets the rotation in degrees clockwise, around the anchor. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
        host.onMarkerChanged(this);
    }

    /** For the stand-in's map view. */
    public boolean isDraggable() {
        return draggable;
    }

    /** For the stand-in's map view. */
    public float getZIndex() {
        return zIndex;
    }

    /** For the stand-in's map view: the icon's box, unrotated, when the position is at x, y. */
    public RectF getBounds(float x, float y) {
        float width = icon != null ? icon.bitmap.getWidth() : 2 * DOT_RADIUS;
        float height = icon != null ? icon.bitmap.getHeight() : 2 * DOT_RADIUS;
        float left = x - anchorU * width;
        float top = y - anchorV * height;
        return new RectF(left, top, left + width, top + height);
    }

    /** For the stand-in's map view: draws the icon, or a red dot, with its position at x, y. */
    public void draw(Canvas canvas, float x, float y, float mapBearing, Paint paint) {
        RectF box = getBounds(x, y);
        canvas.save();
        // A flat marker's rotation is a compass bearing, so it turns with the map.
        canvas.rotate(flat ? rotation - mapBearing : rotation, x, y);
        if (icon != null)
            canvas.drawBitmap(icon.bitmap, box.left, box.top, paint);
        else {
            // Without an icon the Maps library draws its default pin; this draws a red disc with a
            // white ring, centred in its 24-pixel box.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(box.centerX(), box.centerY(), DOT_RADIUS, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(box.centerX(), box.centerY(), DOT_RADIUS, paint);
        }
        canvas.restore();
    }
}
