package com.selvirex.wi_fish.view;

import com.selvirex.wi_fish.util.TouchSample;

/**
 * Takes over another trace's time position: its pause state, column and zoom, packed as in
 * getTraceViewParameters. Depth offset and scale stay this trace's own.
 */
class AddParametersTask implements Runnable {
    final SonarTraceView view;
    final TouchSample sample;

    AddParametersTask(SonarTraceView view, TouchSample sample) {
        this.view = view;
        this.sample = sample;
    }

    @Override
    public void run() {
        if (view.isPaused() != sample.down) {
            view.setTracePaused(sample.down);
        }
        view.setColumnAndZoom(sample.timestamp, view.clampZoom(sample.x));
    }
}
