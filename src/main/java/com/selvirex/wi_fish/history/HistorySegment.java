/*
 * Describes a run of pings within a block that share one depth range and byte count, by the index
 * of their first and last ping. Ids come from a counter shared by all segments, and only the last
 * ping can change after creation.
 */
package com.selvirex.wi_fish.history;

import android.util.Log;

public class HistorySegment {
	private int id;
	private int firstPing, lastPing;
	private int minDepth, maxDepth; 
	private int byteCount;
	
	private static int segmentCounter = 0;
	
	public HistorySegment(int first, int last, int lower, int upper, int byteCount) {
		this.id = segmentCounter++;
		Log.d("HistorySegment", "Created #" + id + " (" + first + "; " + last + ") S=" + lower + " R=" + upper);
		
		this.firstPing = first;
		this.lastPing = last;
		this.minDepth = lower;
		this.maxDepth = upper;
		this.byteCount = byteCount;
	}
	
	public int getId() {
		return id;
	}
	
	public void setLastPing(int last) {
		this.lastPing = last;
	}
	
	public int getFirstPing() {
		return firstPing;
	}
	
	public int getLastPing() {
		return lastPing;
	}
	
	public int getMinDepth() {
		return minDepth;
	}
	
	public int getMaxDepth() {
		return maxDepth;
	}
	
	public int getByteCount() {
		return byteCount;
	}
}
