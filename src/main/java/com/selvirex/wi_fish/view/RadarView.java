/*
 * Draws a round radar: a dark disc, a light wedge for the field of view centred on the top, and a
 * dot for each marker, placed by its offsets rotated by its azimuth. setScene copies the markers
 * under a lock and requests a redraw, so it can be called from any thread. onDraw snapshots them
 * into drawnTargets under the same lock. While drawing, a labelled marker tells the
 * OutsideFovListener whether it lies in the wedge, and a draw with no such marker reports
 * onNoWaypointInFov.
 */
package com.selvirex.wi_fish.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class RadarView extends View {

    /**
     * Written by setScene, possibly off the UI thread, and guarded by its own monitor.
     */
    private final ArrayList<ArView.Marker> pendingTargets = new ArrayList<>();

    /**
     * Copy taken at the start of each draw so iteration happens outside the lock.
     */
    private final ArrayList<ArView.Marker> drawnTargets = new ArrayList<>();

    private final Paint paint;

    private final RectF bounds;

    /**
     * Recomputed each draw as half the smaller view dimension.
     */
    private float radius;

    /**
     * In degrees and zero until setFieldOfView is called, which gives an empty wedge. Changes show
     * on the next draw, as setting it does not invalidate.
     */
    private float fieldOfView;

    private OutsideFovListener outsideFovListener;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        bounds = new RectF(0, 0, 0, 0);
        radius = 0.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        bounds.set(0, 0, width, height);
        radius = Math.min(width, height) / 2.0f;
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;

        paint.setColor(0xff404040);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(Color.LTGRAY);
        // Canvas angles run clockwise from the positive x axis, so -90 points straight up and the
        // wedge spans fieldOfView/2 on either side of it.
        canvas.drawArc(bounds, -90.0f - this.fieldOfView / 2.0f, fieldOfView, true, paint);
        boolean selectedDrawn = false;
        synchronized (pendingTargets) {
            drawnTargets.clear();
            drawnTargets.addAll(pendingTargets);
        }
        // Slope of the wedge edges. For a 90° field of view this is tan 45° = 1, so the test below
        // accepts points with y < -|x|: above the center and within 45° of vertical.
        double fovBound = Math.tan((90.0f - this.fieldOfView / 2.0f) / 180 * Math.PI);
        for (ArView.Marker marker : drawnTargets) {
            if (marker != null) {
                float size = marker.isShowLabel() ? 6.0f : 3.0f;
                float plotRadius = radius - size;
                // theta goes straight into Math.cos and Math.sin, which take radians.
                float theta = marker.getAzimuth();
                float x = marker.getOffsetX();
                float y = marker.getOffsetY();
                // An offset of 5800 lands on plotRadius. For example, with radius 100 and size 3,
                // plotRadius is 97, so an offset of 2900 maps to 48.5 px.
                float scaledX = x / 5800.0f * plotRadius;
                float scaledY = y / 5800.0f * plotRadius;
                // Markers within 10 units of the viewer are drawn at the center.
                if (Math.abs(x) > 10.0f || Math.abs(y) > 10.0f) {
                    // Rotates the scaled offset by theta after negating x; screen y grows
                    // downward.
                    float rotatedX = (float)(-scaledX * Math.cos(theta) + scaledY * Math.sin(theta));
                    float rotatedY = (float)(scaledY * Math.cos(theta) + scaledX * Math.sin(theta));
                    int color = Color.WHITE;
                    // Black marks a dot inside the wedge and white one outside it.
                    if (rotatedY < rotatedX * fovBound && rotatedY < -rotatedX * fovBound) {
                        color = Color.BLACK;
                    }
                    paint.setColor(color);
                    canvas.drawCircle(centerX + rotatedX, centerY + rotatedY, size, paint);
                    if (marker.isShowLabel()) {
                        // Only labelled markers outside the 10-unit center zone set this flag; a
                        // labelled marker drawn red at the center leaves it false.
                        selectedDrawn = true;
                        paint.setColor(0xFFFFA500);
                        canvas.drawCircle(centerX + rotatedX, centerY + rotatedY, 4.0f, paint);
                        if (outsideFovListener != null) {
                            // A white (outside the arc) selected marker reports |y|/x through
                            // onWaypointOutOfFov; a black one reports onWaypointInFov.
                            if (color == Color.WHITE) {
                                outsideFovListener.onWaypointOutOfFov(Math.abs(rotatedY) / rotatedX);
                            } else {
                                outsideFovListener.onWaypointInFov();
                            }
                        }
                    }
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(centerX, centerY, 6.0f, paint);
                }
            }
        }
        // Fires after each draw in which no labelled marker was plotted away from the center.
        if (outsideFovListener != null && !selectedDrawn) {
            outsideFovListener.onNoWaypointInFov();
        }
    }

    public void setFieldOfView(float degrees) {
        this.fieldOfView = degrees;
    }

    public void setScene(ArrayList<ArView.Marker> scene) {
        synchronized (pendingTargets) {
            pendingTargets.clear();
            pendingTargets.addAll(scene);
        }
        postInvalidate();
    }

    public void setWaypointOutsideFovListener(OutsideFovListener outsideFovListener) {
        this.outsideFovListener = outsideFovListener;
    }

    public interface OutsideFovListener {
        void onWaypointInFov();

        void onWaypointOutOfFov(float ratio);

        void onNoWaypointInFov();
    }
}
