/*
 * One instance re-posts itself until the last step, so it drives the whole move, and the last
 * frame always lands exactly on the targets.
 */
package com.selvirex.wi_fish.view;

/**
 * Moves the trace's vertical offset and range from the start values to the targets on the UI
 * thread: at once when immediate, otherwise in STEPS frames.
 */
class PostRangeTask implements Runnable {
    /**
     * Seven 20 ms delays follow the first frame, about 140 ms in all.
     */
    private static final int STEPS = 8;
    private static final long FRAME_DELAY = 20;

    final SonarTraceView view;
    final float fromOffset;
    final float toOffset;
    final float fromRange;
    final float toRange;
    private int step;

    PostRangeTask(SonarTraceView view, float fromOffset, float toOffset, float fromRange, float toRange, boolean immediate) {
        this.view = view;
        this.fromOffset = fromOffset;
        this.toOffset = toOffset;
        this.fromRange = fromRange;
        this.toRange = toRange;
        // Immediate starts one step short of the end, so the first run reaches f = 1 and does not
        // post again.
        this.step = immediate ? STEPS - 1 : 0;
    }

    @Override
    public void run() {
        step++;
        // f runs 1/8, 2/8 and so on up to 1; at step 4 the offset is halfway between its start and
        // its target.
        float f = (float) step / STEPS;
        view.renderer.setOffsetAndRange(fromOffset + (toOffset - fromOffset) * f, fromRange + (toRange - fromRange) * f);
        view.requestRender();
        if (step < STEPS) {
            view.postDelayed(this, FRAME_DELAY);
        }
    }
}
