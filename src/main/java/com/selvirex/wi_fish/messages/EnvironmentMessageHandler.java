/*
 * Decodes one fixed-layout environment data message into fields and keeps the handler pending
 * until one has been decoded. MessageDispatcher passes the whole message to handle, which reads
 * the header first. The payload is decoded only when the declared size is at least 68 and
 * ByteUtils.checkVersion accepts the version; then handledCount goes up. Only the water
 * temperature leaves the class.
 */
package com.selvirex.wi_fish.messages;

import android.util.Log;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.net.ByteUtils;

/**
 * Decodes message 0x00270104 into fields named by their byte offset, except waterTemperature (at
 * 28), the only one with a getter.
 */
public class EnvironmentMessageHandler implements MessageHandler {
	private static final int ID=0x00270104;
	/**
	 * Counts successful decodes. Only whether it is zero matters, to getPendingCount, and reset
	 * sets it back to zero.
	 */
	private int handledCount=0;
	/**
	 * Taken from header offset 12 on every call, even when the message is then rejected.
	 */
	private int sequence=0;
	private byte  envByte16	=0;
	private byte  envByte17	=0;
	private  int  envValue18	=0;
	private  int  envValue20	=0;
	private  int  envValue24	=0;
 	private  short  waterTemperature	=0;
 	private  short  envShort30	=0;
 	private  short  envShort32	=0;
 	private  short  envShort34	=0;
 	private  short  envShort36	=0;
 	private  short  envShort38	=0;
 	private  int  envInt40	=0;
 	private  int  envInt42	=0;
 	private  int  envInt44	=0;
 	private  int  envInt46	=0;
 	private  int  envInt48	=0;
 	private  int  envInt50	=0;
 	private  short  envShort52	=0;
 	private  short  envShort54	=0;
 	private  short  envShort56	=0;
 	private  int  envInt58	=0;
 	private  int  envInt60	=0;
 	private  int  envInt62	=0;
 	private  int  envInt64	=0;
  	
	/**
	 * Building a handler registers it, replacing any handler already registered under the same id.
	 */
	public EnvironmentMessageHandler(){
		MessageDispatcher.register(this);
	}
	
	@Override
	public int getMessageId() {
		return ID;
	}
    @Override
	public boolean handle(byte[] message) {
    	// 68 is one past the last byte read: the int at offset 64 covers bytes 64 to 67.
    	int minSize=68;
    	int expectedSize=0;
    	boolean result=false;
    	//Header data
    	expectedSize=ByteUtils.readIntAt4(message);
    	int version=ByteUtils.readIntAt8(message);
    	sequence=ByteUtils.readIntAt12(message);
    	// A rejected message returns false and leaves every stored field and handledCount
    	// unchanged.
    	if(expectedSize<minSize){
    		Log.e("Sonar4", "Environment data message size too small ("+expectedSize+")");
    	}
		else if(!ByteUtils.checkVersion("Env. data",version)){
    	}
    	else{
    		//Payload
    		 envByte16	=ByteUtils.readByteAt(message,16);
    		 envByte17	=ByteUtils.readByteAt(message,17);
    		 envValue18	=ByteUtils.readUnsignedShortAt(message,18);	
    		 envValue20	=ByteUtils.readIntAt(message,20);
    		 envValue24	=ByteUtils.readIntAt(message,24);
    		 waterTemperature	=ByteUtils.readShortAt(message,28);
    		 envShort30	=ByteUtils.readShortAt(message,30);
    		 envShort32	= ByteUtils.readShortAt(message,32);	
    		 envShort34	= ByteUtils.readShortAt(message,34);	
    		 envShort36	= ByteUtils.readShortAt(message,36);	
    		 envShort38	= ByteUtils.readShortAt(message,38);	
    		 envInt40	= ByteUtils.readUnsignedShortAt(message,40);	
    		 envInt42	= ByteUtils.readUnsignedShortAt(message,42);	
    		 envInt44	=ByteUtils.readUnsignedShortAt(message,44);	
    		 envInt46	=ByteUtils.readUnsignedShortAt(message,46);	
    		 envInt48	=ByteUtils.readUnsignedShortAt(message,48);	
    		 envInt50	=ByteUtils.readUnsignedShortAt(message,50);	
    		 envShort52	=ByteUtils.readShortAt(message,52);	
    		 envShort54	=ByteUtils.readShortAt(message,54);	
    		 envShort56	=ByteUtils.readShortAt(message,56);	
    		 envInt58	=ByteUtils.readUnsignedShortAt(message,58);	
    		 envInt60	=ByteUtils.readUnsignedShortAt(message,60);	
    		 envInt62	=ByteUtils.readUnsignedShortAt(message,62);	
    		 envInt64	=ByteUtils.readIntAt(message,64);
    		 handledCount++;
    		 result=true;
     	}
    	return result;
	}
	@Override
	public int getPendingCount(){
		// One pending message is reported until a message has been decoded since construction or
		// the last reset, then zero. For example, after one good message the count is 0.
		return handledCount>0?0:1;
	}
	@Override
	public boolean hasPending(){
		return getPendingCount()>0;
	}
	@Override
	public void reset(){
		handledCount=0;
	}
	public short getWaterTemperature() {
		return waterTemperature;
	}
}
