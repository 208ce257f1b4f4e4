/*
 * Decodes an error status message that carries one int error code at offset 16, and reports one
 * pending message until a message has been decoded. A declared size below 20, where that int ends,
 * or a rejected version leaves the code unchanged.
 */
package com.selvirex.wi_fish.messages;

import android.util.Log;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.net.ByteUtils;

public class ErrorStatusHandler implements MessageHandler {
	private static final int ID=0x0027010D;
	private int handledCount=0;
	private int sequence=0;
	/**
	 * Starts at -1, and reset sets it back to -1.
	 */
	private int errorCode=-1;
	public ErrorStatusHandler(){
		MessageDispatcher.register(this);
	}
	@Override
	public int getMessageId() {
		return ID;
	}
	@Override
	public boolean handle(byte[] message) {
		int minSize=20;
		int expectedSize=0;
		boolean result=false;
    	//Header block
    	expectedSize=ByteUtils.readIntAt4(message);
    	int version=ByteUtils.readIntAt8(message);
    	sequence=ByteUtils.readIntAt12(message);
    	if(expectedSize<minSize){
    		Log.e("Sonar4", "Error status message size too small ("+expectedSize+")");
    	}
		else if(!ByteUtils.checkVersion("Error status",version)){
    	}
    	else{
    		//Payload
    		errorCode=ByteUtils.readIntAt(message,16);
    		handledCount++;
    		result=true;
    	}
		return result;
		
	}
	
	@Override
	public int getPendingCount() {
		return handledCount>0?0:1;
	}

	@Override
	public boolean hasPending() {
		return getPendingCount()>0;
	}

	@Override
	public void reset() {
		handledCount=0;
		errorCode=-1;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
