/*
 * Decodes a bottom record message into a type, a depth and a quality, and clamps type and quality
 * to fixed ranges. Only the depth is exposed. The handler never reports anything pending and reset
 * does nothing, so the stored values survive MessageDispatcher.resetAll.
 */
package com.selvirex.wi_fish.messages;

import android.util.Log;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.net.ByteUtils;

public class MasterBottomHandler implements MessageHandler {
	private static final int ID=0x00270108;
	private int sequence=0;
	private int bottomType=0;
	private int bottomDepth=0;
	private int bottomQuality=0;
	
	public MasterBottomHandler(){
		MessageDispatcher.register(this);
	}
	@Override
	public int getMessageId() {
		return ID;
	}
	@Override
	public boolean handle(byte[] message) {
		// 22 covers the last byte read, the quality byte at offset 21. The depth int spans offsets
		// 17 to 20.
		int minSize=22;
		int expectedSize=0;
		boolean result=false;
    	//Header block
    	expectedSize=ByteUtils.readIntAt4(message);
    	int version=ByteUtils.readIntAt8(message);
    	sequence=ByteUtils.readIntAt12(message);
    	if(expectedSize<minSize){
    		Log.e("Sonar4", "Master bottom record message size too small ("+expectedSize+")");
    	}
		else if(!ByteUtils.checkVersion("Master bottom record",version)){
    	}
    	else{
    		//Payload
    		bottomType=ByteUtils.readByteAt(message,16);
    		bottomDepth=ByteUtils.readIntAt(message,17);
    		bottomQuality=ByteUtils.readByteAt(message,21);
    		//Limit values to what we expect
     		bottomType=Math.max(bottomType, 0);
     		bottomType=Math.min(bottomType,3);
     		bottomQuality=Math.max(bottomQuality, 0);
     		bottomQuality=Math.min(bottomQuality, 2);
    		result=true;
     	}
		return result;
	}
	@Override
	public int getPendingCount() {
		return 0;
	}
	@Override
	public boolean hasPending() {
		return false;
	}
	@Override
	public void reset() {
	}
	public int getBottomDepth() {
		return bottomDepth;
	}
}
