/*
 * Records incoming pings into a list of fixed-size HistoryBlocks, starting a new block when the
 * current one fills and dropping blocks beyond 40. Time is counted in pings: each block's start
 * time is the ping count when it was made, and timeToIndex maps a ping time to a block index.
 * addPing also copies each accepted ping into a PingBuffer when the sampling mode is 0, and
 * stopRecording marks every block and the buffer as not recording. The range set by setTimeRange
 * decides which block is dropped.
 */
package com.selvirex.wi_fish.history;

import android.util.Log;

import com.selvirex.wi_fish.messages.PingDataHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.PingResults;
import com.selvirex.wi_fish.messages.SystemSettings;

import java.util.ArrayList;

public class History {
	/**
	 * Counts every ping passed to addPing, including any a block rejects; each new block takes
	 * this as its start time.
	 */
	private long pingCount = 0;
	private long minTime, maxTime;
	private ArrayList blocks;
	private int sampling;
	private PingBuffer pingBuffer;
	
	private static final int MAX_BLOCKS = 40;
	private HistoryBlock currentBlock = null;
	
	public History() {
		blocks = new ArrayList();
		pingBuffer = new PingBuffer();
	}
	
	public int timeToIndex(long t) {
		// E.g. with the first block starting at 512, t = 1000 gives (1000 - 512) / 256 = 1, the
		// second block.
		return (int) ((t - getStartTime()) / HistoryBlock.MAX_PINGS);
	}
	
	public void clear() {
		blocks.clear();
		currentBlock = null;
		pingBuffer = new PingBuffer();
	}
	
	public void setSampling(int sampling) {
		this.sampling = sampling;
	}
	
	public synchronized void setTimeRange(long min, long max) {
		this.minTime = min;
		this.maxTime = max;
	}
	
	public void addBlock(HistoryBlock block) {
		blocks.add(block);
	}
	
	public synchronized void addPing(PingDataHandler ping, PingResults results, PingParameterStore
			parameterStore) {
		// Block creation and deletion code
		if ((currentBlock == null) || currentBlock.isFull()) {
			HistoryBlock newBlock = new HistoryBlock(pingCount);
			this.addBlock(newBlock);
			currentBlock = newBlock; 
			
			// Drop blocks until the limit is met
			while (blocks.size() > MAX_BLOCKS) {
				int minIndex = timeToIndex(minTime);
				int maxIndex = timeToIndex(maxTime);
				
				if (minIndex == 0 && maxIndex + 1 < blocks.size() - 1) {
					// The time range starts in the first block and the block after it is not the
					// newest, so remove the block after the time range instead
					int targetIndex = maxIndex + 1;
					
					HistoryBlock block = (HistoryBlock) blocks.get(targetIndex);
					block.close();
					blocks.remove(targetIndex);
					Log.w("History", "Removed block @" + targetIndex + " (" + block.getName() + ")");
					
					// Moving each block before the removed one forward by 256 closes the gap, e.g.
					// starts 0, 256, 512, 768 with 512 removed become 256, 512, 768, so
					// timeToIndex still lines up.
					for (int i = 0; i <= maxIndex; i++) {
						block = (HistoryBlock) blocks.get(i);
						block.shiftStartTime();
					}
				} else {
					// In every other case the oldest block is dropped.
					HistoryBlock block = (HistoryBlock) blocks.get(0);
					block.close();
					blocks.remove(0);
					Log.w("History", "Removed block @0 (" + block.getName() + ")");
				}
			}
		}
		
		// Counted before the block accepts the ping, so a rejected ping still advances time.
		pingCount++;
		
		byte[] pingBytes = ping.getPingData();
		int byteCount = ping.getTotalLength();
		int configIndex = ping.getConfigIndex();
		// With auto range, the ping's own start and end depths replace the configured ones.
		boolean rangeAuto = parameterStore.isRangeAuto(configIndex);
		int lower, higher;

		if (rangeAuto) {
			lower = results.getStartDepth();
		} else {
			lower = parameterStore.getStartDepth(configIndex);
		}
		
		if (rangeAuto) {
			higher = results.getEndDepth();
		} else {
			higher = parameterStore.getEndDepth(configIndex);
		}
		
		// A full block was already replaced above, so a rejection here comes from the size checks
		// on the data; a rejected ping is also kept out of the buffer.
		if (!currentBlock.addPing(pingBytes, byteCount, lower, higher)) {
			Log.w("History", "Tried to add too many pings to a block");
		} else {
			// Only sampling mode 0 feeds the tile buffer
			if (sampling == 0) {
				pingBuffer.append(pingBytes, byteCount, lower, higher);
			}
		}
	}

	/**
	 * Fills minMax with the newest segment's start and end depths passed through nearestRange in
	 * the given unit; with no blocks it leaves minMax as it was.
	 */
	public void getMinMax(int[] minMax, byte unit){
		int lastBlockIndex = getBlocks().size() - 1;
		HistoryBlock lastBlock;
		HistorySegment lastBlockSeg;

		if(lastBlockIndex >= 0 && lastBlockIndex < History.this.getBlocks().size()) {
			lastBlock = (HistoryBlock) History.this.getBlocks().get(lastBlockIndex);
			lastBlockSeg = (HistorySegment) lastBlock.getSegments().get(lastBlock.getSegments().size() - 1);

			minMax[0] = SystemSettings.nearestRange(lastBlockSeg.getMinDepth(), unit);
			minMax[1] = SystemSettings.nearestRange(lastBlockSeg.getMaxDepth(), unit);
		} else {
			Log.e("History", "No last block to calculate MinMax depths, using last values");
		}
	}

	public synchronized ArrayList getBlocks() {
		return blocks;
	}
	
	public synchronized void stopRecording() {
		for (HistoryBlock block : (ArrayList<HistoryBlock>) blocks) {
			block.setActive(false);
		}
		pingBuffer.setRecording(false);
	}
	
	public synchronized long getStartTime() {
		// An empty history starts at 0.
		return (blocks.size() >= 1) ? ((HistoryBlock) blocks.get(0)).getStartTime() : 0;
	}
	
	public PingBuffer getPingBuffer() {
		return pingBuffer;
	}
}
