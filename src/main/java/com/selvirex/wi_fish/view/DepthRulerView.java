/*
 * Draws a vertical depth scale along the view's right edge. It shows tick marks with integer
 * labels, optional dashed grid lines reaching left, and separately labelled marks for the start
 * and end depths. setRange, setTransducerOffset and setUnit each store their value, then run
 * updateSteps and updateMarks. updateSteps picks how many ticks there are and how often a major,
 * labelled one falls; updateMarks converts the depths into the display unit and requests a redraw.
 * onDraw maps converted depths linearly to pixels between topEdge and bottomEdge, which
 * onSizeChanged sets, and with fewer than two ticks shows only the top and bottom values with one
 * decimal.
 */
package com.selvirex.wi_fish.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.util.DisplayUtils;

import java.text.DecimalFormat;

public class DepthRulerView extends View {

    /**
     * Candidate divisors for tickStep, tried largest first; the search in updateSteps stops at the
     * first that divides it exactly.
     */
    private static final int[] scaleSteps = new int[] {100, 50, 30, 25, 20, 15, 12, 10, 6, 5};

    private int depthStart;
    private int depthRange;
    private int divisions;
    private int transducerOffset;
    private int topEdge;
    private int bottomEdge;
    private int leftEdge;
    private int rightEdge;
    /**
     * tickCount is how many tick positions onDraw walks, and every tickStep-th one is major;
     * updateSteps recomputes both.
     */
    private int tickCount = 6;
    private int tickStep = 2;
    private float density;
    /**
     * How far, in pixels (2dp), the start and end marks may sit outside the edges and still be
     * drawn.
     */
    private float edgeTolerance;
    private int textPadding;
    private int smallTickWidth;
    private int bigTickWidth;
    private int textAscent;
    private int textBaselineOffset;
    /**
     * rulerTop and rulerBottom include transducerOffset and set the pixel scale; startMark and
     * endMark exclude it and are where the end labels go. All four are in the display unit.
     */
    private float rulerTop;
    private float rulerBottom;
    private float startMark;
    private float endMark;
    private boolean drawLines;
    private Rect textBounds = new Rect();
    private byte unit = 1;

    private Paint textPaint;
    private Paint largeTextPaint;
    private Paint tickPaint;
    private Paint gridPaint;
    private Paint borderPaint;
    private Path gridPath;
    private Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    private DecimalFormat integerFormat = new DecimalFormat("#");
    private DecimalFormat decimalFormat = new DecimalFormat("0.0");

    public DepthRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        textPadding = (int) getResources().getDimension(R.dimen.depth_ruler_padding);
        smallTickWidth = (int) getResources().getDimension(R.dimen.depth_ruler_small_width);
        bigTickWidth = (int) getResources().getDimension(R.dimen.depth_ruler_big_width);
        edgeTolerance = DisplayUtils.dpToPixels(context, 2);
        // Colour 0xFFFFFF has zero alpha, so each create method calls setAlpha after setColor to
        // make the paint opaque white.
        textPaint = createTextPaint(0xFFFFFF, 255, context.getResources().getDimensionPixelSize(R.dimen.depth_text), Paint.Align.RIGHT);
        largeTextPaint = createTextPaint(0xFFFFFF, 255, context.getResources().getDimensionPixelSize(R.dimen.depth_text_big), Paint.Align.RIGHT);
        // Metrics of the smaller text; adding half the ascent to a tick's y puts its label roughly
        // centred on the tick.
        textPaint.getFontMetricsInt(fontMetrics);
        textAscent = Math.abs(fontMetrics.ascent);
        textBaselineOffset = textAscent / 2;
        int lineWidth = Math.round(getResources().getDimension(R.dimen.depth_line_width));
        // A dimension rounding to 0 would give a zero-width stroke, so 1 pixel is used instead.
        lineWidth = lineWidth != 0 ? lineWidth : 1;
        tickPaint = createLinePaint(0xFFFFFF, 255, lineWidth);
        gridPaint = createLinePaint(0xFFFFFF, 255, lineWidth); 
        int dashWidth = DisplayUtils.dpToPixels(getContext(), 8);
        int dashSpace = DisplayUtils.dpToPixels(getContext(), 4);
        gridPaint.setPathEffect(new DashPathEffect(new float[] {dashWidth, dashSpace}, 0));
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(DisplayUtils.dpToPixels(context, 2));
        gridPath = new Path();
        // Software layer, under which the shadow layers set on the line paints are drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private Paint createLinePaint(int color, int alpha, float width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        int size = Math.round(getResources().getDimension(R.dimen.depth_line_shadow));
        paint.setShadowLayer(size != 0 ? size : 1, 0.0f, 0.0f, Color.BLACK);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAlpha(alpha);
        return paint;
    }

    private TextPaint createTextPaint(int color, int alpha, float size, Align align) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL_AND_STROKE);
        int shadowSize = Math.round(getResources().getDimension(R.dimen.depth_line_shadow));
        paint.setShadowLayer(shadowSize != 0 ? shadowSize : 1, 0.0f, 0.0f, Color.BLACK);
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        return paint;
    }

    private void updateSteps() {
        // Range in display units, e.g. depthRange 3000 with unit 1 gives 30; tickCount starts as
        // one tick per whole unit.
        int range = Math.round(convertDepth(depthRange));
        tickCount = Math.round(convertDepth(depthRange));

        if (divisions < 1) {
            tickCount = 0;
            tickStep = 1;
            return;
        }

        // Spreads the range over divisions + 1 intervals. Example: range 100 and divisions 1 give
        // 50; the loop skips 100 and 50 (not strictly smaller) and rejects 30, then 25 divides it,
        // so tickStep becomes 2 and tickCount 100 / 25 = 4.
        tickStep = range / (divisions + 1);
        
        if (tickStep < 1) {
            tickStep = 1;
            return;
        }

        for (int i = 0; i < scaleSteps.length && !tryReduceStep(scaleSteps[i]); i++) {
            ;
        }
    }

    private void drawHorizontalLine(Canvas canvas, float x1, float x2, float y, Paint paint) {
        canvas.drawLine(x1, y, x2, y, paint);
    }

    private void drawLabel(Canvas canvas, String text, float x, float y, Paint paint) {
        canvas.drawText(text, x, y, paint);
    }

    private boolean isWithinTicks(float y) {
        return y >= topEdge + textAscent && y <= bottomEdge - textAscent;
    }

    /**
     * Divides tickStep and tickCount by step only when step is a proper divisor of tickStep;
     * returning true ends the search in updateSteps.
     */
    private boolean tryReduceStep(int step) {
        if (tickStep > step && (tickStep % step) == 0) {
            tickStep /= step;
            tickCount /= step;
            return true;
        }
        return false;
    }

    /**
     * Unit 1 divides by 100, unit 0 multiplies by 0.0328084 and any other value by 0.0054680663;
     * e.g. 1500 becomes 15.0 under unit 1.
     */
    private float convertDepth(int depth) {
        return unit == 1 ? depth / 100.0f : unit == 0 ? depth * 0.0328084f : depth * 0.0054680663f;
    }

    private void updateMarks() {
        rulerTop = convertDepth(depthStart + transducerOffset);
        startMark = convertDepth(depthStart);
        rulerBottom = convertDepth(depthRange + transducerOffset);
        endMark = convertDepth(depthRange);
        invalidate();
    }

    public void setRange(int startDepth, int endDepth, int gridDivisions) {
        depthStart = startDepth;
        depthRange = endDepth;
        divisions = gridDivisions;
        updateSteps();
        updateMarks();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelOffset = 0.0f;
        // Pixels per display unit: drawable height over the ruler span, e.g. 600 pixels showing 0
        // to 30 gives 20 pixels per unit.
        float scale = 1.0f / (rulerBottom - rulerTop) * (bottomEdge - topEdge);
        canvas.drawLine(getWidth(), 0.0f, getWidth(), getHeight(), borderPaint);

        if (tickCount > 1) {
            // Spacing between tick depths, rounded to a whole unit; with rulerBottom 30 and
            // tickCount 30, ticks fall at 0, 1, … 29, and with tickStep 6 every sixth is labelled.
            float interval = Math.round(rulerBottom / tickCount);
            for (int tick = 0; tick < tickCount; tick++) {
                float depth = labelOffset + (tick * interval);
                // Ticks landing exactly on the start or end depth are skipped, because the marks
                // drawn after the loop cover those depths.
                if (depth != startMark && depth != endMark) {
                    float yPos = (depth - rulerTop) * scale;
                    // Keeps one text ascent clear at top and bottom, so tick labels stay apart
                    // from the start and end labels.
                    if (isWithinTicks(yPos)) {
                        boolean majorTick = (tick % tickStep) == 0;
                        int tickWidth = majorTick ? bigTickWidth : smallTickWidth;
                        drawHorizontalLine(canvas, rightEdge - tickWidth, rightEdge, yPos, tickPaint);
                        if (majorTick) {
                            String label = integerFormat.format(Math.round(depth));
                            drawLabel(canvas, label, rightEdge - bigTickWidth - textPadding, yPos + textBaselineOffset, textPaint);
                            if (drawLines) {
                                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                                // The grid line starts left of the label width plus padding on
                                // both sides, so the dashes never cross the text.
                                float labelWidth = bigTickWidth + textBounds.width() + textPadding * 2;
                                drawPathLine(canvas, rightEdge - labelWidth, leftEdge, yPos, gridPaint);
                            }
                        }
                    }
                }
            }
        }

        if (tickCount > 1) {
            float startY = (startMark - rulerTop) * scale;
            if (isWithinEdges(startY)) {
                // A start mark at or above the top edge is pulled down by density pixels so its
                // line stays on screen; its label is drawn one ascent lower, hanging below the
                // line.
                if (startY <= topEdge) {
                    startY = topEdge + density;
                }
                drawHorizontalLine(canvas, rightEdge - bigTickWidth, rightEdge, startY, tickPaint);
                drawLabel(canvas, integerFormat.format(Math.round(startMark)), rightEdge - bigTickWidth - textPadding, textAscent + startY, textPaint);
            }
            float endY = (endMark - rulerTop) * scale;
            if (isWithinEdges(endY)) {
                // The end label's baseline is its line, so the text sits above it; a mark past the
                // bottom edge moves up by density pixels.
                if (endY > bottomEdge) {
                    endY = bottomEdge - density;
                }
                drawHorizontalLine(canvas, rightEdge - bigTickWidth, rightEdge, endY, tickPaint);
                drawLabel(canvas, integerFormat.format(Math.round(endMark)), rightEdge - bigTickWidth - textPadding, endY, textPaint);
            }
            return;
        }
        // With fewer than two ticks, only the ruler's top and bottom values are shown, with one
        // decimal and in the larger text.
        float extremeStartY = topEdge + density;
        drawHorizontalLine(canvas, rightEdge - bigTickWidth, rightEdge, extremeStartY, tickPaint);
        drawLabel(canvas, decimalFormat.format(rulerTop), rightEdge - bigTickWidth - textPadding, topEdge + textAscent, largeTextPaint);
        float extremeEndY = bottomEdge - density;
        drawHorizontalLine(canvas, rightEdge - bigTickWidth, rightEdge, extremeEndY, tickPaint);
        drawLabel(canvas, decimalFormat.format(rulerBottom), rightEdge - bigTickWidth - textPadding, bottomEdge, largeTextPaint);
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
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        leftEdge = getPaddingLeft();
        rightEdge = width - getPaddingRight();
        // The vertical extent runs from row 0 to the last pixel row; only the horizontal padding
        // moves the edges.
        topEdge = 0;
        bottomEdge = height - 1;
    }

    /**
     * Accepts positions up to edgeTolerance beyond either edge, so start and end marks just
     * outside are clamped in rather than dropped.
     */
    private boolean isWithinEdges(float y) {
        return y >= topEdge - edgeTolerance && y <= bottomEdge + edgeTolerance;
    }

    /**
     * Reuses the one Path, reset for each line, so drawing a grid line allocates nothing.
     */
    private void drawPathLine(Canvas canvas, float startX, float endX, float y, Paint paint) {
        gridPath.reset();
        gridPath.moveTo(startX, y);
        gridPath.lineTo(endX, y);
        canvas.drawPath(gridPath, paint);
    }

    public void setDrawLines(boolean enableLines) {
        drawLines = enableLines;
        invalidate();
    }

    public void setTransducerOffset(int depth) {
        // The offset shifts rulerTop and rulerBottom but not the end marks, so both steps and
        // marks are recomputed.
        transducerOffset = depth;
        updateSteps();
        updateMarks();
    }

    public void setUnit(byte newUnit) {
        unit = newUnit;
        updateSteps();
        updateMarks();
    }
}
