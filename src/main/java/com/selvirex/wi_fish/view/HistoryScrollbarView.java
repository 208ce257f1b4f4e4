/*
 * Draws a horizontal scrollbar over a recorded timeline: a track, a thumb for the visible stretch,
 * and a corner overlay around the thumb. setTotalLength, setVisibleLength and setVisibleEnd each
 * store a value and recompute the thumb. onSizeChanged recomputes the track inset before doing the
 * same. Touches go to a GestureDetector wrapping a ScrollGestureListener built with this view.
 */
package com.selvirex.wi_fish.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selvirex.wi_fish.R;

public class HistoryScrollbarView extends View {

    long totalLength;
    long visibleLength;
    HistoryListener listener;
    private int inset;
    private Drawable thumbDrawable;
    private NinePatchDrawable cornersDrawable;
    private NinePatchDrawable trackDrawable;
    private Rect trackBounds = new Rect();
    private Rect thumbBounds = new Rect();
    private Rect progressBounds = new Rect();
    private GestureDetector gestureDetector;
    private long visibleEnd;
    /**
     * Right end of the thumb in pixels, measured from the left padding and without the inset.
     */
    int thumbRight;

    public HistoryScrollbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        gestureDetector = new GestureDetector(getContext(), new ScrollGestureListener(this));
        loadDrawables(context);
    }

    private void updateThumb() {
        // Thumb position and width are fractions of the larger of total and visible length.
        // Example: total 1000, visible 200, end 600 and 500 pixels of width give start 400,
        // position 0.4, startX 200, width 100 and thumbRight 300.
        long maxLength = totalLength > visibleLength ? totalLength : visibleLength;
        float thumbPercent = (float)visibleLength / maxLength;
        long startTime = visibleEnd - visibleLength;
        // A visible end earlier than the visible length would start before the timeline, so the
        // start is clamped to 0.
        if (startTime < 0) {
            startTime = 0;
        }
        float position = (float)startTime / maxLength;
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int startX = (int)(availableWidth * position);
        int width = (int)(availableWidth * thumbPercent);
        thumbRight = startX + width;
        // The thumb is shrunk by inset on every side; the corner overlay uses the uninset
        // rectangle.
        thumbBounds.set(startX + getPaddingLeft() + inset, getPaddingTop() + inset, startX + getPaddingLeft() + width - inset, getHeight() - getPaddingBottom() - inset);
        progressBounds.set(startX + getPaddingLeft(), getPaddingTop(), startX + getPaddingLeft() + width, getHeight() - getPaddingBottom());
        // postInvalidate lets the setters run off the UI thread.
        postInvalidate();
    }
    
    private void loadDrawables(Context context) {
        trackDrawable = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.timeline);
        cornersDrawable = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.timeline_corners);
        thumbDrawable =  context.getResources().getDrawable(R.drawable.scrollbar);
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a total length is set; the corner overlay is drawn last, on top
        // of the thumb.
        if (totalLength != 0) {
            trackDrawable.setBounds(trackBounds);
            trackDrawable.draw(canvas);
            thumbDrawable.setBounds(thumbBounds);
            thumbDrawable.draw(canvas);
            cornersDrawable.setBounds(progressBounds);
            cornersDrawable.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        
    }
    
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSizeAndState(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight(), widthSpec, 1), resolveSizeAndState(getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom(), heightSpec, 0));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        Resources res = getContext().getResources();
        int trackHeight = res.getDimensionPixelSize(R.dimen.scrollbar_track_height);
        // Inset centres a track of trackHeight vertically, e.g. 48 pixels of content and an
        // 8-pixel track give 20. It is computed before updateThumb, which uses it.
        inset = (((height - getPaddingBottom() - getPaddingTop()) - (trackHeight)) / 2);
        trackBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, width - getPaddingRight() - inset, height - getPaddingBottom() - inset);
        updateThumb();
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = gestureDetector.onTouchEvent(event);
        // An up event is reported as handled whatever the detector returned.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            result = true;
        }
        return result;
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    public synchronized void setTotalLength(long length) {
        totalLength = length;
        updateThumb();
    }

    public synchronized void setVisibleEnd(long timestamp) {
        visibleEnd = timestamp;
        updateThumb();
    }

    public synchronized void setVisibleLength(long length) {
        visibleLength = length;
        updateThumb();
    }

}
