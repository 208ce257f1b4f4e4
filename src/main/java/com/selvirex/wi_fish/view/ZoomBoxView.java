/*
 * Draws only a white rectangle outline at its own bounds; its size and placement come from the
 * layout and the screen.
 */
package com.selvirex.wi_fish.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Frame drawn over a trace's zoom window or A-scope strip; the screen sets its width and
 * visibility.
 */
public class ZoomBoxView extends View {

    private Paint framePaint = new Paint();

    public ZoomBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        // A 2 dp stroke in pixels: at a density of 3 it is 6 pixels wide.
        framePaint.setStrokeWidth(2.0f * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the edge of the rectangle, so insetting by half its width keeps
        // the whole line inside the view: a 6-pixel stroke is inset by 3.
        float half = framePaint.getStrokeWidth() / 2.0f;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, framePaint);
    }
}
