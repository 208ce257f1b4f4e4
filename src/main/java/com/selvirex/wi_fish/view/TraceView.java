/*
 * Declares a trace's operations for callers that must not depend on the view class.
 * GestureListener turns touches into scrollToColumn, setVerticalRange and setColumnAndZoom calls,
 * and reads state back through the getters and pixel conversions. State leaves through
 * getTraceViewParameters and comes back through setParameters or addParameters.
 */
package com.selvirex.wi_fish.view;

import android.os.Handler;

import com.selvirex.wi_fish.history.History;
import com.selvirex.wi_fish.messages.PingDataHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.PingResults;
import com.selvirex.wi_fish.texture.BitmapListener;
import com.selvirex.wi_fish.util.TraceViewParameters;

/**
 * A trace display: SounderService hands it pings, and the trace screen drives it. The View members
 * at the end are those the screen and GestureListener call through this type.
 */
public interface TraceView extends ScrollbarControl {

    /**
     * GestureListener passes every zoom it computes through this before calling setColumnAndZoom.
     */
    float clampZoom(float zoom);
    /**
     * GestureListener calls it on a paused trace with the drawn column plus the columns moved, and
     * does not use the returned value.
     */
    long scrollToColumn(long column);
    void clearTraces();
    void setVerticalRange(float offset, float range);
    /**
     * Called with the current drawn column when only the zoom changes.
     */
    void setColumnAndZoom(long column, float zoom);
    void requestSnapshot(BitmapListener listener);
    void onPing(PingDataHandler pingHandler, PingResults results, PingParameterStore parametersStore);
    void addParameters(TraceViewParameters parameters);
    void recreateTextures(boolean releaseTextures);
    /**
     * GestureListener uses isLastColumn(0) to test whether the trace is back at the newest column.
     */
    boolean isLastColumn(int columnOffset);
    float pixelsToRange(float x);
    void fitVerticalRange(float dataMin, float dataRange);
    void setBottomDepth(int depth);
    boolean isPaused();
    float pixelsToColumn(float x);
    void toggleZoom();
    /**
     * GestureListener passes y measured from the trace's own top, not from the container's.
     */
    float pixelsToDepth(float y);
    boolean isZoomVisible();
    /**
     * Takes a pixel distance, not a position: GestureListener adds the result to the current
     * offset.
     */
    float pixelsToOffset(float x);
    boolean isViewportVisible();
    void disableTrackBottom();
    void updateTrackBottom();
    /**
     * Together with getVerticalScale, GestureListener's pinch uses it as pixels per depth unit:
     * offset = y / (scale x base) - depth.
     */
    float getBaseVerticalScale();
    int getDepthLines();
    int getDepthRange();
    int getDepthStart();
    long getDrawnColumn();
    /**
     * GestureListener ignores time gestures while this is 0 or less.
     */
    long getLastColumn();
    int getOldDepthRange();
    int getOldDepthStart();
    boolean getScaleToBottom();
    /**
     * Used as pixels per column: GestureListener divides pixels by it to get columns.
     */
    float getSpeedFactor();
    TraceViewParameters getTraceViewParameters();
    int getTraceWindowWidth();
    boolean getTrackBottom();
    float getVerticalOffset();
    float getVerticalScale();
    int getZoomDepthLines();
    int getZoomWindowDepthRange();
    int getZoomWindowDepthStart();
    void notifyTraceUpdate();
    void onPause();
    void onResume();
    void setAScope(boolean visible);
    void setDrawZoomOverlay(boolean drawZoomOverlay);
    void setHistory(History history);
    void setPaletteIndex(int index);
    void setParameters(TraceViewParameters parameters);
    void setScaleToBottom(boolean enabled);
    void setTracePaused(boolean paused);
    void setTraceViewType(int type);
    void setUIHandler(Handler handler);
    void setUnit(byte unit);
    void setViewConfiguration(int config);
    boolean isAutoRange();
    int getTraceViewType();
    /**
     * These match android.view.View's own methods, so a View subclass has them already by
     * inheritance.
     */
    void requestRender();
    int getVisibility();
    void setVisibility(int visibility);
    int getWidth();
    void requestLayout();
}
