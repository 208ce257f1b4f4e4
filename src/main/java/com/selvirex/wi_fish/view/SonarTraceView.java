/*
 * Shows the sonar trace on an OpenGL ES 2 surface drawn by a TraceRenderer, and converts between
 * screen pixels and depth or time columns. onPing is the main per-ping path: it reloads history,
 * reads the visible depth span into visibleRange, follows the newest column unless paused, and
 * moves the vertical scale when that span changes. Scroll and range changes store state in the
 * renderer and then call requestRender, since frames are produced only on request. setUIHandler
 * and setHistory must be called before pings or scrolling; UI-thread work goes through posted
 * tasks and numbered messages on uiHandler.
 */
package com.selvirex.wi_fish.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.selvirex.wi_fish.history.History;
import com.selvirex.wi_fish.messages.PingDataHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.PingResults;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.texture.BitmapListener;
import com.selvirex.wi_fish.texture.TraceRenderer;
import com.selvirex.wi_fish.util.TraceViewParameters;

public class SonarTraceView extends GLSurfaceView implements TraceView {

    
    private static final float MAX_ZOOM = 5;
    private static final float MIN_ZOOM = 1;
    private static final float MAX_SCALE = 10;
    private static final float MIN_SCALE = 0.01f;

    /**
     * Depth span that maps to a range scale of 1: a span of 512 gives scale 2, and one of 2048
     * gives 0.5.
     */
    private static final int DEPTH_SPAN_AT_SCALE_1 = 1024;
    private float edgeMargin;
    private float snapThreshold;
    private byte unit;
    /**
     * Visible depth span last applied in onPing; lastMax 0 means none has been applied yet.
     */
    int lastMin;
    int lastMax;
    private int traceViewType = 1;
    /**
     * Output of fitRange: index 0 holds the offset, index 1 the range scale.
     */
    private float[] scaleAndOffset = new float[2];
    private int[] scratchRange = new int[2];
    private Handler uiHandler;
    final TraceRenderer renderer;
    private long lastDrawnColumn;

    private boolean bottomTrackingEnabled;
    private volatile boolean paused;

    /**
     * Screen position of the bottom at the last re-fit, compared with each new bottom position in
     * setBottomDepth.
     */
    private float lastPosition;

    private int bottomDepth;
    private boolean autoRange;

    private boolean scaleToBottom = true;
    private History history;

    private int[] visibleRange = new int[2];

    private boolean trackBottom = true;

    public SonarTraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView needs the client version set before setRenderer.
        setEGLContextClientVersion(2);
        float density = context.getResources().getDisplayMetrics().density;
        // A 5dp margin used by fitRange, and 40dp of bottom movement before setBottomDepth
        // re-fits.
        edgeMargin = 5.0f * density;
        snapThreshold = density * 40.0f;
        renderer = new TraceRenderer(this, context);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Depth to pixels as (depth + offset) times both scales, e.g. depth 100, offset -50,
     * rangeScale 2 and yScale 1.5 give 150.
     */
    private float toScreenOffset(float depth, float offset, float rangeScale) {
        return (depth + offset) * rangeScale * renderer.getYScale();
    }

    private void postRangeUpdate(float depthOffset, float range, boolean immediate) {
        // Hands the current and target offset and scale to a task posted to the UI thread.
        post(new PostRangeTask(this, renderer.getOffset(), depthOffset, renderer.getRange(), range, immediate));
    }

    /**
     * Limits a requested right-edge column to the data. With no history the result is 0, and while
     * the latest column is below one scaled window width it stays at the current time.
     */
    private long clampColumn(long column) {
        long result = 0;
        if (history != null) {
            long startTime = history.getStartTime();
            result = renderer.getLatestTime();
            int scaledWidth = renderer.getMainScaledWidth();
            if (result < scaledWidth) {
                result = renderer.getCurrentTime();
            } else {
                // A column less than one window past the history start is pushed to start + width,
                // and one beyond the latest column becomes the latest. Example: start 1000, width
                // 300 and latest 5000 turn 1100 into 1300 and 6000 into 5000.
                if (scaledWidth - (column - startTime) > 0.0f && result >= scaledWidth) {
                    column = scaledWidth + startTime;
                }
                if (column <= result) {
                    result = column;
                }
            }
            return result;
        }

        return 0;
    }

    private void fitRange(float offset, float range) {
        float rangeScale = clampScale(range);
        int viewHeight = getHeight();
        int min = visibleRange[0];
        int max = visibleRange[1];
        float start = toScreenOffset(min, offset, rangeScale);
        // If the data top is at or below the view top, the offset pins it to the top.
        if (start >= 0) {
            offset = -min;
        }
        float end = toScreenOffset(max, offset, rangeScale);
        // If the data bottom ends at or above the view bottom, the offset instead pins it to the
        // bottom edge.
        if (end <= viewHeight) {
            offset = (viewHeight / (renderer.getYScale() * rangeScale)) - max;
        }
        start = toScreenOffset(min, offset, rangeScale);
        end = toScreenOffset(max, offset, rangeScale);
        // When the whole span now fits within edgeMargin, it is pinned at the top and the scale
        // becomes DEPTH_SPAN_AT_SCALE_1 / span, e.g. 512 gives 2; an empty span counts as 1.
        if (start >= 0.0f - edgeMargin && end <= viewHeight + edgeMargin) {
            offset = -min;
            int length = max - min;
            if (length <= 0) {
                length = 1;
            }
            rangeScale = (float)DEPTH_SPAN_AT_SCALE_1 / length;
        }
        rangeScale = clampScale(rangeScale);
        // Callers read the result from scaleAndOffset right after the call; the array is shared
        // scratch, not kept state.
        scaleAndOffset[0] = offset;
        scaleAndOffset[1] = rangeScale;
    }

    @Override
    public float clampZoom(float zoom) {
        // Zoom stays within 1 to 5, and clampScale keeps the range scale within 0.01 to 10.
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    final float clampScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    private void syncHistoryRange() {
        history.getMinMax(visibleRange, unit);
    }

    private void sendHistoryUpdate() {
        // Message 203 follows each history or column change.
        uiHandler.sendMessage(uiHandler.obtainMessage(203));
    }

    @Override
    public long scrollToColumn(long targetColumn) {
        // Clamps the target, moves the renderer there, and sets the history time range to the
        // window ending at it, from the column minus the scaled width up to the column. Returns
        // the clamped column.
        long column = clampColumn(targetColumn);
        syncHistoryRange();
        renderer.setCurrentTime(column);
        requestRender();
        sendHistoryUpdate();
        history.setTimeRange(column - renderer.getMainScaledWidth(), column);
        return column;
    }

    @Override
    public void clearTraces() {
        renderer.clearTraces();
    }

    @Override
    public void setVerticalRange(float offset, float range) {
        fitRange(offset, range);
        renderer.setOffsetAndRange(scaleAndOffset[0], scaleAndOffset[1]);
        requestRender();
    }

    @Override
    public void setColumnAndZoom(long column, float zoom) {
        // Same steps as scrollToColumn, with the zoom applied before the column is clamped.
        syncHistoryRange();
        renderer.setZoomFactor(zoom);
        long newColumn = clampColumn(column);
        renderer.setCurrentTime(newColumn);
        requestRender();
        sendHistoryUpdate();
        history.setTimeRange(newColumn - renderer.getMainScaledWidth(), newColumn);
    }

    @Override
    public void requestSnapshot(BitmapListener listener) {
        renderer.requestSnapshot(listener);
    }

    @Override
    public void onPing(PingDataHandler pingHandler, PingResults results, PingParameterStore parametersStore) {
        int configIndex = pingHandler.getConfigIndex();
        renderer.reloadHistory();
        syncHistoryRange();
        // While paused the view keeps its column; otherwise it jumps to the newest one.
        if (!paused) {
            long tracePosition = renderer.getLatestTime();
            renderer.setCurrentTime(tracePosition);
            history.setTimeRange(tracePosition - renderer.getMainScaledWidth(), tracePosition);
        }
        boolean configAutoRange = parametersStore.isRangeAuto(configIndex);
        if (autoRange != configAutoRange) {
            Log.d("SonarTraceView", "AutoRange changed: " + configAutoRange);
            autoRange = configAutoRange; 
        }
        // A new visible span is shown whole: min 200 and max 712 give offset -200 and scale 2. The
        // first span is applied at once. Later ones go through postRangeUpdate and are skipped
        // while paused, but are still recorded.
        if (visibleRange[0] != lastMin || visibleRange[1] != lastMax) {
            int depthLength = visibleRange[1] - visibleRange[0];
            if (depthLength <= 0) {
                depthLength = DEPTH_SPAN_AT_SCALE_1;
            }
            float offset = -visibleRange[0];
            float range = clampScale((float)DEPTH_SPAN_AT_SCALE_1 / depthLength);
            if (lastMax == 0) {
                renderer.setOffsetAndRange(offset, range);
            } else if (!paused) {
                postRangeUpdate(offset, range, false);
            }
            lastMin = visibleRange[0];
            lastMax = visibleRange[1];
        }
        // When the history start has moved past the last start seen, the current column is
        // re-clamped so the window stays inside the data.
        if (history.getStartTime() > lastDrawnColumn) {
            scrollToColumn(getDrawnColumn());
            lastDrawnColumn = history.getStartTime();
        }
        requestRender();
        sendHistoryUpdate();
    }

    @Override
    public void addParameters(TraceViewParameters parameters) {
        // Like setParameters, applies the parameters in a task posted to the UI thread.
        post(new AddParametersTask(this, parameters));
    }

    @Override
    public void recreateTextures(boolean releaseTextures) {
        renderer.recreateTextures(releaseTextures);
    }

    @Override
    public boolean isLastColumn(int columnOffset) {
        long lastColumn = renderer.getLatestTime();
        // True when moving columnOffset columns would clamp to the newest column.
        return lastColumn == clampColumn(renderer.getCurrentTime() + columnOffset);
    }

    @Override
    public float pixelsToRange(float y) {
        return y / (renderer.getRange() * renderer.getYScale());
    }

    @Override
    public void fitVerticalRange(float dataMin, float dataRange) {
        if (scaleToBottom) {
            float min = pixelsToDepth(0.0f);
            float max = pixelsToDepth(getHeight());
            float range = max - min;
            // Puts bottomDepth 75% of the way down the current view. Example: with 40 units shown
            // and bottomDepth 100, the view shows 70 at the top and 110 at the bottom.
            dataMin = -(bottomDepth - (range * 0.75f));
        }
        fitRange(dataMin, dataRange);
        renderer.setOffsetAndRange(scaleAndOffset[0], scaleAndOffset[1]);
        requestRender();
    }

    @Override
    public void setBottomDepth(int depth) {
        bottomDepth = depth;
        // Integer.MIN_VALUE means no bottom, and then only bottomDepth is stored.
        if (depth != Integer.MIN_VALUE) {
            if (!paused) {
                renderer.setBottomDepth(depth);
            }
            float position = toScreenOffset(depth, renderer.getOffset(), renderer.getRange());
            float moved = Math.abs(position - lastPosition);
            if (!paused && renderer.isViewportVisible() && trackBottom) {
                // Re-fits only after the bottom has moved more than snapThreshold on screen since
                // the last re-fit. It keeps the current scale and places the bottom at 75% of the
                // height, as fitVerticalRange does.
                if (moved > snapThreshold) {
                    lastPosition = position;
                    float min = pixelsToDepth(0.0f);
                    float max = pixelsToDepth(getHeight());
                    float range = max - min;
                    fitRange(-(depth - (range * 0.75f)), renderer.getRange());
                    postRangeUpdate(scaleAndOffset[0], scaleAndOffset[1], false);
                }
            }
        }
    }

    @Override
    public boolean isAutoRange() {
        return autoRange;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public float pixelsToColumn(float x) {
        // Column under screen x: the main window's right edge is the current column, and each
        // pixel leftwards is 1/zoom columns; e.g. width 800, zoom 2 and x 600 give current - 100.
        return renderer.getCurrentTime() - ((renderer.getMainWidth() - x) / renderer.getZoomFactor());
    }

    @Override
    public void toggleZoom() {
        renderer.toggleZoom();
        bottomTrackingEnabled = renderer.isViewportVisible();
    }

    @Override
    public float pixelsToDepth(float y) {
        // Inverse of toScreenOffset, using the renderer's current offset and scale.
        return (y / (renderer.getRange() * renderer.getYScale())) - renderer.getOffset();
    }

    @Override
    public boolean isZoomVisible() {
        return renderer.isZoomVisible();
    }

    @Override
    public float pixelsToOffset(float y) {
        // Same conversion as pixelsToRange with the sign flipped.
        return -y / (renderer.getRange() * renderer.getYScale());
    }

    @Override
    public boolean isViewportVisible() {
        return renderer.isViewportVisible();
    }

    @Override
    public void disableTrackBottom() {
        trackBottom = false;
        Log.d("SonarTraceView", "TRACK BOTTOM DISABLED");
    }

    @Override
    public void updateTrackBottom() {
        // Tracking is on only while bottomDepth lies strictly between the depths at the top and
        // bottom of the view.
        boolean track = bottomDepth > pixelsToDepth(0) && bottomDepth < pixelsToDepth(getHeight());
        if (track != trackBottom) {
            trackBottom = track;
            Log.d("SonarTraceView", "TRACK BOTTOM = " + trackBottom + " for view: " + traceViewType);
        }
    }

    @Override
    public float getBaseVerticalScale() {
        return renderer.getYScale();
    }

    @Override
    public int getDepthLines() {
        return SystemSettings.rangeCode(unit, getDepthRange());
    }

    @Override
    public int getDepthRange() {
        return renderer.getMainBottomDepth();
    }

    @Override
    public int getDepthStart() {
        return renderer.getMainTopDepth();
    }

    @Override
    public long getDrawnColumn() {
        return renderer.getCurrentTime();
    }

    @Override
    public long getLastColumn() {
        return renderer.getLatestTime();
    }

    @Override
    public int getOldDepthRange() {
        return lastMax;
    }

    @Override
    public int getOldDepthStart() {
        return lastMin;
    }

    @Override
    public boolean getScaleToBottom() {
        return scaleToBottom;
    }

    @Override
    public float getSpeedFactor() {
        return renderer.getZoomFactor();
    }

    /**
     * Packs the view's state for the other trace; scaleToBottom is left unset.
     */
    @Override
    public TraceViewParameters getTraceViewParameters() {
        TraceViewParameters parameters = new TraceViewParameters();
        parameters.drawnColumn = getDrawnColumn();
        parameters.zoom = getSpeedFactor();
        parameters.verticalOffset = getVerticalOffset();
        parameters.oldDepthStart = getOldDepthStart();
        parameters.oldDepthRange = getOldDepthRange();
        parameters.paused = isPaused();
        parameters.trackBottom = getTrackBottom();
        parameters.verticalScale = getVerticalScale();
        return parameters;
    }

    public int getTraceViewType() {
        return traceViewType;
    }

    @Override
    public int getTraceWindowWidth() {
        return renderer.getMainWidth();
    }

    @Override
    public boolean getTrackBottom() {
        return trackBottom;
    }

    @Override
    public float getVerticalOffset() {
        return renderer.getOffset();
    }

    @Override
    public float getVerticalScale() {
        return renderer.getRange();
    }

    @Override
    public int getZoomDepthLines() {
        return SystemSettings.rangeCode(unit, getZoomWindowDepthRange());
    }

    @Override
    public int getZoomWindowDepthRange() {
        return renderer.getZoomBottomDepth();
    }

    @Override
    public int getZoomWindowDepthStart() {
        return renderer.getZoomTopDepth();
    }

    @Override
    public void notifyTraceUpdate() {
        // Message 300 carries the view type as arg2.
        uiHandler.sendMessage(uiHandler.obtainMessage(300, 0, traceViewType, null));
    }

    @Override
    public void onPause() {
        super.onPause();
        renderer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        renderer.resume();
        renderer.hideZoom();
        // Two thresholds above the top, so any position at or below the view top exceeds
        // snapThreshold. The next setBottomDepth then re-fits.
        lastPosition = -snapThreshold * 2.0f;
    }

    @Override
    public void setAScope(boolean visible) {
        renderer.setAScopeVisible(visible);
    }

    @Override
    public void setDrawZoomOverlay(boolean drawZoomOverlay) {
        renderer.setCursorVisible(drawZoomOverlay);
    }

    @Override
    public void setHistory(History history) {
        this.history = history;
        renderer.setHistory(history);
    }

    @Override
    public void setPaletteIndex(int index) {
        renderer.setPalette(index);
    }

    @Override
    public void setParameters(TraceViewParameters parameters) {
        post(new SetParametersTask(this, parameters));
    }

    @Override
    public void setScaleToBottom(boolean enabled) {
        scaleToBottom = enabled;
    }

    @Override
    public void setTracePaused(boolean paused) {
        // Only a real change sends the message. Pausing also sets the followed bottom depth to -1.
        if (this.paused != paused) {
            this.paused = paused;
            if (paused) {
                renderer.setBottomDepth(-1);
            }
            uiHandler.sendMessage(uiHandler.obtainMessage(201, 0, traceViewType, null));
        }
    }

    @Override
    public void setTraceViewType(int type) {
        traceViewType = type;
        renderer.setMode(type);
    }

    public void setTrackBottom(boolean track) {
        this.trackBottom = track;
    }

    @Override
    public void setUIHandler(Handler handler) {
        this.uiHandler = handler;
        renderer.setHandler(handler);
    }

    @Override
    public void setUnit(byte unit) {
        this.unit = unit;
        renderer.setUnit(unit);
    }

    @Override
    public void setViewConfiguration(int config) {
        renderer.setDisplayStyle(config);
    }

}
