/*
 * onTimeScrollEnded comes only when a time drag ends with the finger lifting or the gesture being
 * cancelled.
 */
package com.selvirex.wi_fish.view;

/**
 * Told by GestureListener when a trace is tapped (its trace type, 1 downvision, 0 sonar) and when
 * a scroll through the traces ends.
 */
public interface PanelListener {
    void onTimeScrollEnded();
    void onPanelSelected(int traceType);
}
