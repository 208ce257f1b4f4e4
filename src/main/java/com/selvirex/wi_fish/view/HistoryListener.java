/*
 * ScrollGestureListener calls it with a value already clamped to the history length.
 */
package com.selvirex.wi_fish.view;

/**
 * Told by HistoryScrollbarView where the user moved the thumb's end, in columns from the history
 * start.
 */
public interface HistoryListener {
    void onHistoryScrolled(long value);
}
