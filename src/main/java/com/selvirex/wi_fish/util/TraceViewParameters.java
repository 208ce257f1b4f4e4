/*
 * Carries one trace's view state between getTraceViewParameters, SetParametersTask and
 * AddParametersTask, where a NaN float marks a value that was not saved.
 */
package com.selvirex.wi_fish.util;

/**
 * A plain mutable holder for a trace view's zoom, scale, offset and column, with no checks on
 * its fields.
 */
public class TraceViewParameters {
	
    public float zoom;
    public float verticalOffset;
    public float verticalScale;
    public int oldDepthRange;
    public int oldDepthStart;
    public boolean paused;
    public boolean trackBottom;
    public boolean scaleToBottom;
    public long drawnColumn;

}
