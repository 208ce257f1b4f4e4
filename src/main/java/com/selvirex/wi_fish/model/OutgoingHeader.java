/*
 * Builds a fixed 37-byte little-endian header holding a type, its own length, a constant, a magic
 * value, a status byte, the current time in seconds, and two fields that keep their initial
 * values.
 */
package com.selvirex.wi_fish.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OutgoingHeader {
	public static final int HEADER_LEN=37;
	private static final int MESSAGE_TYPE=0x00270100;
	private int magic=0xdeadbeef;
	private byte status=0;
	private long timestampSeconds=-1;
	private long receivedTime=-1;
	private int extra=Integer.MIN_VALUE;
	
	public void setStatus(byte status){
		this.status=status;
	}

	public byte[] toBytes(){
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_LEN);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Taken anew on every toBytes call.
		timestampSeconds=System.currentTimeMillis()/1000;
		buffer.putInt(0,MESSAGE_TYPE);
		buffer.putInt(4, HEADER_LEN);
		buffer.putInt(8,116);
		buffer.putInt(12,magic);
		buffer.put(16,status);
		// The longs at 17 and 25 and the int at 33 end exactly at byte 37, so no byte is spare.
		buffer.putLong(17,timestampSeconds);
		buffer.putLong(25,receivedTime);
		buffer.putInt(33,extra);
		return buffer.array();
	}
}
