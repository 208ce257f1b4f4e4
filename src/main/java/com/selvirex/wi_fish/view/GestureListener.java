/*
 * Every gesture starts by choosing its trace with traceAt, in onDown or onScaleBegin, and that
 * trace stays activeTrace until the next gesture starts. The first move of a drag or pinch locks
 * it to time or depth, and the lock holds until the finger lifts, which the container reports
 * through handleTouch, or until the pinch ends. Drags in time add up fractional columns in
 * pendingColumns, so slow moves still advance. traceAt also sets activeTop, which the y
 * conversions subtract, so a conversion is only valid after a traceAt call for the same event.
 */
package com.selvirex.wi_fish.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.selvirex.wi_fish.fragment.TracePointDetailsDialog;

/**
 * Gestures on the traces of a GestureContainer. A sideways drag or fling moves through the
 * history (pausing the trace until it is back at the newest column), an up or down drag moves the
 * depths, a sideways pinch changes the zoom, an up or down pinch the depth scale. Time changes are
 * passed on to the other trace through notifyTraceUpdate. A tap tells the PanelListener which
 * trace was tapped, a double tap toggles the zoom window, a long press opens the details of the
 * pressed point (TracePointDetailsDialog).
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Axis that a drag or pinch is locked to after its first move; NONE until then.
     */
    private static final int AXIS_NONE = 0;
    private static final int AXIS_TIME = 1;
    private static final int AXIS_DEPTH = 2;
    /**
     * Seconds of fling velocity turned into one jump: a fling at 2000 pixels per second moves by
     * 500 pixels' worth of columns.
     */
    private static final float FLING_TIME = 0.25f;

    final GestureContainer container;
    final PanelListener panelListener;
    final TraceView sonarView;
    final TraceView downvisionView;
    /**
     * 0 shows the downvision trace only, 1 the sonar trace only, 2 both.
     */
    int viewConfiguration = 2;

    /**
     * Kept for the whole drag or pinch, even when the finger leaves that trace.
     */
    private TraceView activeTrace;
    /**
     * Top of the last trace found by traceAt, in container coordinates.
     */
    private float activeTop;
    private int scrollAxis = AXIS_NONE;
    /**
     * Kept apart from scrollAxis because pinches and drags are locked and reset by different
     * callbacks.
     */
    private int scaleAxis = AXIS_NONE;
    /**
     * Fraction of a column left over from earlier scroll steps, always less than one in size.
     */
    private float pendingColumns;

    GestureListener(GestureContainer container, PanelListener listener, TraceView sonarView, TraceView downvisionView) {
        this.container = container;
        this.panelListener = listener;
        this.sonarView = sonarView;
        this.downvisionView = downvisionView;
    }

    /**
     * The visible trace under the container point, or null; activeTop becomes its top in the
     * container.
     */
    private TraceView traceAt(float x, float y) {
        int[] origin = new int[2];
        int[] location = new int[2];
        // Both locations are on screen, so their difference is the trace's offset within the
        // container, whatever views lie between.
        container.getLocationOnScreen(origin);
        TraceView[] traces = new TraceView[] {sonarView, downvisionView};
        for (TraceView trace : traces) {
            // Skips traces that are hidden or left out by viewConfiguration; sonar is tested
            // first, so where the two overlap the sonar trace wins.
            if (trace == null || trace.getVisibility() != View.VISIBLE
                    || (trace == sonarView && viewConfiguration == 0)
                    || (trace == downvisionView && viewConfiguration == 1)) {
                continue;
            }
            View view = (View) trace;
            view.getLocationOnScreen(location);
            float left = location[0] - origin[0];
            float top = location[1] - origin[1];
            // Half-open bounds: a point on the right or bottom edge is outside this view.
            if (x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight()) {
                activeTop = top;
                return trace;
            }
        }
        return null;
    }

    /**
     * Moves the trace by pixels to the right (negative: back in time). Nothing happens before the
     * trace has pings.
     */
    private void scrollColumns(TraceView trace, float pixels) {
        if (trace.getLastColumn() <= 0) {
            return;
        }
        // Pixels become columns through the speed factor: at 4 pixels per column a 10-pixel move
        // adds 2.5, of which 2 columns are taken now and 0.5 is kept.
        pendingColumns += pixels / trace.getSpeedFactor();
        // The cast truncates toward zero, so negative moves round like positive ones and the
        // remainder keeps its sign.
        long columns = (long) pendingColumns;
        if (columns == 0) {
            return;
        }
        pendingColumns -= columns;
        if (!trace.isPaused()) {
            trace.setTracePaused(true);
        }
        // distanceX is positive when the finger moves left, so a leftward drag moves to later
        // columns.
        trace.scrollToColumn(trace.getDrawnColumn() + columns);
        // Reaching the newest column lets the trace run live again.
        if (trace.isLastColumn(0)) {
            trace.setTracePaused(false);
        }
        trace.notifyTraceUpdate();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new gesture clears the drag axis and the column remainder, so nothing carries over
        // from the last one.
        activeTrace = traceAt(e.getX(), e.getY());
        scrollAxis = AXIS_NONE;
        pendingColumns = 0;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        TraceView trace = activeTrace;
        if (trace == null) {
            return false;
        }
        if (scrollAxis == AXIS_NONE) {
            // The first move decides the axis, with ties going to time.
            scrollAxis = Math.abs(distanceX) >= Math.abs(distanceY) ? AXIS_TIME : AXIS_DEPTH;
            if (scrollAxis == AXIS_DEPTH) {
                // Bottom tracking is turned off once, when the drag is first seen as a depth drag;
                // handleTouch lets updateTrackBottom decide again at the end.
                trace.disableTrackBottom();
            }
        }
        if (scrollAxis == AXIS_TIME) {
            scrollColumns(trace, distanceX);
        } else {
            // The pixel distance becomes an offset change through the trace's own conversion, and
            // the scale is kept.
            trace.setVerticalRange(trace.getVerticalOffset() + trace.pixelsToOffset(distanceY), trace.getVerticalScale());
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only a time drag carries on as a fling; a depth drag, or a fling with no trace, is
        // ignored.
        if (activeTrace == null || scrollAxis != AXIS_TIME) {
            return false;
        }
        // Negated because the fling velocity has the opposite sign to the scroll distance for the
        // same finger direction.
        scrollColumns(activeTrace, -velocityX * FLING_TIME);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Looked up again at the tap point; a tap outside every visible trace does nothing.
        TraceView trace = traceAt(e.getX(), e.getY());
        if (trace != null && panelListener != null) {
            panelListener.onPanelSelected(trace.getTraceViewType());
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        TraceView trace = traceAt(e.getX(), e.getY());
        if (trace != null) {
            trace.toggleZoom();
        }
        return true;
    }

    /**
     * Depth and range of the point in metres (the trace's depths are centimetres), in the depth
     * unit the trace screen saved.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        TraceView trace = traceAt(e.getX(), e.getY());
        // The dialog needs an Activity's preferences and fragment manager, so with any other
        // context the press is ignored.
        if (trace != null && container.getContext() instanceof Activity) {
            Activity activity = (Activity) container.getContext();
            Bundle args = new Bundle();
            args.putByte("com.selvirex.wi_fish.fragment.TracePointDetailsDialog.unit",
                    (byte) activity.getPreferences(Context.MODE_PRIVATE).getInt("dpeth_units", -1));
            // The y within the trace, which is valid because traceAt set activeTop for this press
            // just above.
            args.putFloat("com.selvirex.wi_fish.fragment.TracePointDetailsDialog.range", trace.pixelsToRange(e.getY() - activeTop) / 100);
            args.putFloat("com.selvirex.wi_fish.fragment.TracePointDetailsDialog.depth", trace.pixelsToDepth(e.getY() - activeTop) / 100);
            TracePointDetailsDialog dialog = new TracePointDetailsDialog();
            dialog.setArguments(args);
            dialog.show(activity.getFragmentManager(), "trace_point_details");
        }
    }

    /**
     * Called by GestureContainer for every touch outside a pinch: at the end of a drag, bottom
     * tracking follows whether the bottom is still in view, and after a move in time the panel
     * listener may show the history controls.
     */
    void handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Only lift and cancel end a drag here; every other action is ignored.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (activeTrace != null && scrollAxis == AXIS_DEPTH) {
                activeTrace.updateTrackBottom();
            }
            if (scrollAxis == AXIS_TIME && panelListener != null) {
                panelListener.onTimeScrollEnded();
            }
            // Cleared so that the next lift, such as after a tap, neither updates tracking nor
            // reports a time scroll.
            scrollAxis = AXIS_NONE;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // When there is no trace under the focus, returning false makes the detector ignore the
        // rest of the pinch.
        activeTrace = traceAt(detector.getFocusX(), detector.getFocusY());
        scaleAxis = AXIS_NONE;
        return activeTrace != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        TraceView trace = activeTrace;
        if (trace == null) {
            return false;
        }
        // Span ratio per axis since the last event: a span going from 200 to 220 gives 1.1. A
        // previous span of zero counts as no change, which avoids a division by zero.
        float scaleX = detector.getPreviousSpanX() > 0 ? detector.getCurrentSpanX() / detector.getPreviousSpanX() : 1.0f;
        float scaleY = detector.getPreviousSpanY() > 0 ? detector.getCurrentSpanY() / detector.getPreviousSpanY() : 1.0f;
        if (scaleAxis == AXIS_NONE) {
            // Locked on the first event to the axis that changed more, with ties going to time.
            scaleAxis = Math.abs(scaleX - 1.0f) >= Math.abs(scaleY - 1.0f) ? AXIS_TIME : AXIS_DEPTH;
        }
        if (scaleAxis == AXIS_TIME) {
            if (trace.getLastColumn() > 0) {
                // The new zoom is the current speed factor times the ratio, clamped: 4 x 1.1 gives
                // 4.4 before clamping. The drawn column stays the same.
                trace.setColumnAndZoom(trace.getDrawnColumn(), trace.clampZoom(trace.getSpeedFactor() * scaleX));
                trace.notifyTraceUpdate();
            }
        } else {
            // The depth under the focus stays where it is
            float y = detector.getFocusY() - activeTop;
            float depth = trace.pixelsToDepth(y);
            float scale = trace.getVerticalScale() * scaleY;
            // Chooses the offset so that y / (new scale x base) - offset gives back the depth just
            // read: with y 300, a product of 2 and depth 100, the offset is 150 - 100 = 50.
            trace.setVerticalRange(y / (scale * trace.getBaseVerticalScale()) - depth, scale);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // A depth pinch, like a depth drag, leaves bottom tracking to updateTrackBottom once it
        // ends.
        if (activeTrace != null && scaleAxis == AXIS_DEPTH) {
            activeTrace.updateTrackBottom();
        }
        scaleAxis = AXIS_NONE;
    }
}
