/*
 * Keeps only the latest ping's bytes for drawing, together with a TileGeometry quad that each
 * append rebuilds from the width, byte length, start depth and end depth.
 */
package com.selvirex.wi_fish.history;

import java.util.Arrays;

public class PingBuffer {
	public int width;
	private TileGeometry geometry;
	private byte[] data;
	private boolean recording;
	
	public PingBuffer() {
		width = 64;
		geometry = new TileGeometry();
		data = new byte[1024];
		Arrays.fill(data, (byte) 0);
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setRecording(boolean b) {
		this.recording = b;
	}
	
	public boolean isRecording() {
		return this.recording;
	}
	
	public synchronized boolean append(byte[] newData, int length, int offset, int range) {
		if (newData == null || length < 0 || length > data.length || length > newData.length) {
			return false;
		}
		geometry.buildQuad(width, length, offset, range);
		// Overwrites only the first length bytes, so a longer earlier ping leaves its tail past
		// them.
		System.arraycopy(newData, 0, data, 0, length);
		return true;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public TileGeometry getGeometry() {
		return geometry;
	}
}
