package com.selvirex.wi_fish.util;

/**
 * A plain mutable holder for one touch reading, with no checks on its fields.
 */
public class TouchSample {
	
    public float x;
    public float y;
    public float pressure;
    public int pointerIndex;
    public int pointerCount;
    public boolean down;
    public boolean moved;
    public boolean released;
    public long timestamp;

}
