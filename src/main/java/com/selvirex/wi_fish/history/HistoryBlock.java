/*
 * Stores up to 256 pings in one preallocated array of 1024-byte slots, and starts a new
 * HistorySegment wherever the depth range or byte count changes. Each block's name comes from a
 * counter shared by all blocks, and its start time is the ping number it began at.
 */
package com.selvirex.wi_fish.history;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryBlock {
	public static final int MAX_PINGS = 256;
	
	private static long blockCounter = 0;
	private byte[] pingData;
	private ArrayList<HistorySegment> segments; 
	private long startTime;
	private int pingCount;
	private int minDepth, maxDepth;
	private int pingBytes;
	private String name;
	private boolean active;
	private boolean closed;
	private HistorySegment currentSegment;
	
	public HistoryBlock(long pingNum) {
		// 256 slots of 1024 bytes, 262,144 bytes in all, allocated up front; ping i sits at offset
		// i * 1024 whatever its length.
		pingData = new byte[HistoryBlock.MAX_PINGS * 1024];
		Arrays.fill(pingData, (byte) 0);
		pingCount = 0;
		startTime = pingNum;
		minDepth = maxDepth = -1;
		// No accepted byte count is -1, so the first ping always opens a segment.
		pingBytes = -1;
		segments = new ArrayList<HistorySegment>();
		currentSegment = null;
		name = "block" + (++blockCounter);
		Log.d("HistoryBlock", "Created " + name + " @PING = " + startTime);
	}
	
	public void setActive(boolean b) {
		active = b;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public synchronized boolean addPing(byte[] data, int byteCount, int min, int max) {
		// Rejected input leaves the block unchanged and returns false.
		if (data == null || byteCount < 0 || byteCount > 1024 || byteCount > data.length
				|| pingCount >= HistoryBlock.MAX_PINGS) {
			return false;
		}
		
		if ((min != minDepth) || (max != maxDepth) || (byteCount != pingBytes)) {
			Log.i("HistoryBlock", "Depth range from " + min + " to " + max + ", bytes " + byteCount);
			minDepth = min;
			maxDepth = max;
			pingBytes = byteCount;
			// The new segment runs from the previous index to this one, e.g. (-1, 0) for the first
			// ping.
			HistorySegment segment = new HistorySegment(pingCount - 1, pingCount, min, max, byteCount); 
			segments.add(segment);
			currentSegment = segment;
		} else {
			// A ping with the same range and size stretches the current segment to this ping's
			// index.
			currentSegment.setLastPing(pingCount);
		}
		
		System.arraycopy(data, 0, pingData, pingCount * 1024, byteCount);
		pingCount++;
		return true;
	}
	
	public synchronized ArrayList<HistorySegment> getSegments() {
		return segments;
	}
	
	public String getName() {
		return name;
	}
	
	public byte[] getPingData() {
		return pingData;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Adds 256, one block's worth of pings.
	 */
	public void shiftStartTime() {
		startTime = startTime + MAX_PINGS;
	}
	
	public void close() {
		closed = true;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public int getPingCount() {
		return pingCount;
	}
	
	public boolean isFull() {
		return (pingCount >= HistoryBlock.MAX_PINGS);
	}
}
