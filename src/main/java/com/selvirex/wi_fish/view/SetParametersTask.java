/*
 * Writes the saved fields straight into the renderer and the view, where AddParametersTask goes
 * through the view's setters, and asks for one render at the end.
 */
package com.selvirex.wi_fish.view;

import com.selvirex.wi_fish.util.TraceViewParameters;

/**
 * Restores a trace's saved state, packed as in getTraceViewParameters with released as
 * scaleToBottom. NaN floats were not saved and are left alone. Needs no history.
 */
class SetParametersTask implements Runnable {
    final SonarTraceView view;
    final TraceViewParameters parameters;

    SetParametersTask(SonarTraceView view, TraceViewParameters parameters) {
        this.view = view;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        if (!Float.isNaN(parameters.zoom)) {
            // The saved zoom is clamped to the view's limits before use.
            view.renderer.setZoomFactor(view.clampZoom(parameters.zoom));
        }
        // The column is a long and has no NaN, so it is always applied.
        view.renderer.setCurrentTime(parameters.drawnColumn);
        // Offset and scale are applied together or not at all, and only the scale is clamped.
        if (!Float.isNaN(parameters.verticalOffset) && !Float.isNaN(parameters.verticalScale)) {
            view.renderer.setOffsetAndRange(parameters.verticalOffset, view.clampScale(parameters.verticalScale));
        }
        view.lastMin = parameters.oldDepthStart;
        view.lastMax = parameters.oldDepthRange;
        // Bottom tracking and scale to bottom go through the view's setters, unlike the renderer
        // values above.
        view.setTrackBottom(parameters.trackBottom);
        view.setScaleToBottom(parameters.scaleToBottom);
        view.requestRender();
    }
}
