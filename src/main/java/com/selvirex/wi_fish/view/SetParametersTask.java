package com.selvirex.wi_fish.view;

import com.selvirex.wi_fish.util.TouchSample;

/**
 * Restores a trace's saved state, packed as in getTraceViewParameters with released as
 * scaleToBottom. NaN floats were not saved and are left alone. Needs no history.
 */
class SetParametersTask implements Runnable {
    final SonarTraceView view;
    final TouchSample sample;

    SetParametersTask(SonarTraceView view, TouchSample sample) {
        this.view = view;
        this.sample = sample;
    }

    @Override
    public void run() {
        if (!Float.isNaN(sample.x)) {
            view.renderer.setZoomFactor(view.clampZoom(sample.x));
        }
        view.renderer.setCurrentTime(sample.timestamp);
        if (!Float.isNaN(sample.y) && !Float.isNaN(sample.pressure)) {
            view.renderer.setOffsetAndRange(sample.y, view.clampScale(sample.pressure));
        }
        view.lastMin = sample.pointerCount;
        view.lastMax = sample.pointerIndex;
        view.setTrackBottom(sample.moved);
        view.setScaleToBottom(sample.released);
        view.requestRender();
    }
}
