/*
 * Routes touches on a RelativeLayout to one GestureListener, which setListeners builds around a
 * panel listener and the two trace views. Once set up, each event goes to the pinch detector
 * first. The gesture detector and the listener's own handleTouch see an event only while no pinch
 * is in progress. Until setListeners runs, touches are consumed and ignored.
 */
package com.selvirex.wi_fish.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

public class GestureContainer extends RelativeLayout {

    /**
     * The full screens FragmentHolder shows; passed between screens as a Serializable extra.
     */
    public enum ScreenId {
        MAP, CAMERA, WAYPOINT_LIST
    }

    private GestureListener gestureListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public GestureContainer(Context context) {
        super(context, null, 0);
    }

    public GestureContainer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public GestureContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListeners(PanelListener listener, TraceView sonarView, TraceView downvisionView) {
        gestureListener = new GestureListener(this, listener, sonarView, downvisionView);
        scaleDetector = new ScaleGestureDetector(getContext(), gestureListener);

        // setQuickScaleEnabled exists from KitKat on; turning it off keeps double-tap-and-drag
        // from starting a pinch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scaleDetector.setQuickScaleEnabled(false);
        }

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector != null && gestureListener != null) {
            scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress()) {
                gestureDetector.onTouchEvent(event);
                gestureListener.handleTouch(event);
            }
        }
        return true;
    }

    /**
     * setListeners must have run first, since gestureListener is dereferenced directly.
     */
    public void setViewConfiguration(int configuration) {
        gestureListener.viewConfiguration = configuration;
    }
    

}
