/*
 * GestureDetector feeds drags and taps in; each one becomes a thumb end in pixels from the left
 * padding. moveThumbEnd maps that end to a column count and passes it to the scrollbar's listener,
 * reading the scrollbar's fields each time.
 */
package com.selvirex.wi_fish.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Drags the history scrollbar's thumb and tells its HistoryListener the new end of the visible
 * part, in columns from the history start.
 */
class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
    final HistoryScrollbarView scrollbar;

    ScrollGestureListener(HistoryScrollbarView scrollbar) {
        this.scrollbar = scrollbar;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is positive when the finger moves left, so the thumb's end follows the finger.
        moveThumbEnd(scrollbar.thumbRight - distanceX);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The thumb's end goes to the tapped point
        moveThumbEnd(e.getX() - scrollbar.getPaddingLeft());
        return true;
    }

    private void moveThumbEnd(float right) {
        int availableWidth = scrollbar.getWidth() - scrollbar.getPaddingLeft() - scrollbar.getPaddingRight();
        // Before layout, or with nothing listening, the move is dropped.
        if (availableWidth <= 0 || scrollbar.listener == null) {
            return;
        }
        // When less history exists than fits in the view, the bar stands for the visible length
        // instead of the total.
        long maxLength = Math.max(scrollbar.totalLength, scrollbar.visibleLength);
        // Pixels map linearly onto columns: with a width of 400, an end at 100 and a length of
        // 2000, the value is 500.
        long value = (long) (right / availableWidth * maxLength);
        // Kept between min(visible, total) and total: with visible 300 and total 2000, an end at
        // 100 columns becomes 300, so the visible window never starts before the history does.
        value = Math.max(Math.min(value, scrollbar.totalLength), Math.min(scrollbar.visibleLength, scrollbar.totalLength));
        scrollbar.listener.onHistoryScrolled(value);
    }
}
