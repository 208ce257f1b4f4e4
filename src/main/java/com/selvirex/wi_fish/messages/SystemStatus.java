package com.selvirex.wi_fish.messages;

import android.util.Log;

import com.selvirex.wi_fish.net.ByteUtils;
import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;

/**
 * Handles system status messages. The constructor registers each instance with MessageDispatcher,
 * so it receives messages whose id matches getMessageId.
 */
public class SystemStatus implements MessageHandler {

	
	private int receivedCount = 0;
	
	
	private int sourceId = 0;
	
	
	/**
	 * These start values stay in place until the first message is accepted.
	 */
	private short powerState = -1;
	
	
	private short softwareVersion = -1;
	
	
	private short temperature = -1;
	
	
	private short current = -1;
	
	
	private short pressure = 0;
	
	
	private short humidity = 0;
	
	
	private short auxStatus = 0;
	
	
	private byte mode = 0;
	
	
	private byte flags = 0;
	
	
	private int uptime = 0;
	
	
	private short limit = 0;
	
	
	private byte state = 0;
	
	
	private String description = "";
	
		
	public SystemStatus() {
		MessageDispatcher.register(this);
	}


	@Override
	public int getMessageId() {
		return 2556163;
	}


	@Override
	public boolean handle(byte[] buf) {
		boolean result = false;
		int size = ByteUtils.readIntAt4(buf);
		int version = ByteUtils.readIntAt8(buf);
		// The header is read before the size check, so sourceId changes even when the message is
		// rejected.
		sourceId = ByteUtils.readIntAt12(buf);
		// A message shorter than 1063 bytes leaves every status field and the received count
		// unchanged.
		if (size < 1063) {
			Log.e("Sonar4", "System status message size too small (" + 
				size + ")");
		} else if (ByteUtils.checkVersion("System status limits", version)) {
			powerState = ByteUtils.readShortAt(buf, 16);
			softwareVersion = ByteUtils.readShortAt(buf, 18);
			temperature = ByteUtils.readShortAt(buf, 20);
			current = ByteUtils.readShortAt(buf, 22);
			pressure = ByteUtils.readShortAt(buf, 24);
			humidity = ByteUtils.readShortAt(buf, 26);
			auxStatus = ByteUtils.readShortAt(buf, 28);
			mode = ByteUtils.readByteAt(buf, 30);
			flags = ByteUtils.readByteAt(buf, 31);
			uptime = ByteUtils.readIntAt(buf, 32);
			limit = ByteUtils.readShortAt(buf, 36);
			state = ByteUtils.readByteAt(buf, 38);
			// The description fills bytes 39 to 1099, or to the end of a shorter message. trim
			// removes padding, including NUL characters.
			description = new String(buf, 39, Math.min(size, 1100) - 39).trim(); 		
			receivedCount++;
			result = true;
		}
		return result;
	}


	@Override
	public int getPendingCount() {
		// Stays pending until at least one message is accepted; reset makes it pending again.
		return (receivedCount > 0) ? 0 : 1;
	}
	
	
	@Override
	public boolean hasPending() {
		return getPendingCount() > 0;
	}
	
	
	@Override
	public void reset() {
		receivedCount = 0;
	}
	
	
	/**
	 * Gets software version low byte.
	 * 
	 * @return the software version low byte
	 */
	public byte getSoftwareVersionMajor() {
		return (byte)(softwareVersion & 0xFF);
	}
	
	
	/**
	 * Gets software version high byte.
	 * 
	 * @return the software version high byte
	 */
	public byte getSoftwareVersionMinor() {
		// For example, a software version of 0x1234 gives a high byte of 0x12 and a low byte of 0x34.
		return (byte)(softwareVersion >> 8);
	}
	
}
