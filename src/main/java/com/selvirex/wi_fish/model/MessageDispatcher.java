/*
 * Keeps one static registry of handlers keyed by message id and routes each incoming message to
 * the handler for the id read from it. Handlers add themselves through register, and a later
 * handler replaces an earlier one with the same id. countPending and resetAll walk every
 * registered handler.
 */
package com.selvirex.wi_fish.model;

import android.util.Log;
import android.util.SparseArray;

import com.selvirex.wi_fish.net.ByteUtils;

import java.util.Arrays;

public class MessageDispatcher {
	private static final int knownIds[]={0x00270109,0x0027010A};
	
	private static SparseArray<MessageHandler>handlers=new SparseArray<MessageHandler>();
	public static int countPending(){
		int count=0;
		for(int index=0;index<handlers.size();index++){
			MessageHandler handler=handlers.valueAt(index);
			if(handler.hasPending()){
				// Only handlers whose hasPending is true add their getPendingCount to the sum.
				count+=handler.getPendingCount();
			}
		}
		return count;
	}
	
	public static MessageHandler getHandler(int messageId){
		return handlers.get(messageId);
	}
	public static void register(MessageHandler handler){
		handlers.put(handler.getMessageId(), handler);
	}
	public static void dispatch(byte[] message){
		int messageId=ByteUtils.readInt(message);
		MessageHandler handler=getHandler(messageId);
		// A message whose id has no registered handler is handled by none.
		if(handler!=null){
			handler.handle(message);
		}
		else if(Arrays.binarySearch(knownIds, messageId)<0){
		}
	}
	public static void resetAll(){
		Log.w("MessageList", "Reset");
		for(int index=0;index<handlers.size();index++){
			MessageHandler handler=handlers.valueAt(index);
			handler.reset();
		}
	}

}
