/*
 * Runs as one Runnable that copies the other trace's time state into this view through its public
 * setters.
 */
package com.selvirex.wi_fish.view;

import com.selvirex.wi_fish.util.TraceViewParameters;

/**
 * Takes over another trace's time position: its pause state, column and zoom, packed as in
 * getTraceViewParameters. Depth offset and scale stay this trace's own.
 */
class AddParametersTask implements Runnable {
    final SonarTraceView view;
    final TraceViewParameters parameters;

    AddParametersTask(SonarTraceView view, TraceViewParameters parameters) {
        this.view = view;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        // Toggled only on a change, so setTracePaused is not called when both traces already
        // agree.
        if (view.isPaused() != parameters.paused) {
            view.setTracePaused(parameters.paused);
        }
        // The other trace's zoom may lie outside this trace's limits, so it is clamped before use.
        view.setColumnAndZoom(parameters.drawnColumn, view.clampZoom(parameters.zoom));
    }
}
