/*
 * Reassembles a ping that arrives split over several segment messages into one 1024-byte buffer.
 * Each message has a 37-byte header followed by payload. handle checks size and version, drops
 * messages with a nonzero error field, and otherwise copies the payload to the offset the header
 * gives. Assembly starts only at segment 0 with offset 0 and needs consecutive segment numbers. On
 * the last segment it sets totalLength and the complete flag, which callers must read through the
 * getters before the next message clears the flag.
 */
package com.selvirex.wi_fish.messages;

import android.util.Log;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.net.ByteUtils;

public class PingDataHandler implements MessageHandler {

	private static final int ID=0x00270101;
	private int sequence=0;
 	private int  dataIndex	=0; 	//running offset of the next expected segment
  	/**
  	 * Number of the last accepted segment. It is set to -1 whenever assembly starts or a ping
  	 * ends, so the next expected segment is 0.
  	 */
  	private int	lastSegment=9000;
  	private int errorCount=0;
  	private boolean assembling=false;
  	private int pingType=0;
  	private int configIndex=0;
  	private int totalLength=0; //total bytes in assembled packet
  	private boolean complete=false;
  	/**
  	 * Shared reassembly buffer. getPingData returns this same array, so a caller holding it sees
  	 * it overwritten by the next ping.
  	 */
  	private byte[] pingData=new byte[1024];
	private int pingSequence=-1;

	public PingDataHandler(){
	  MessageDispatcher.register(this);
	}
	@Override
	public int getMessageId() {
       return ID;
	}

   @Override
  public boolean handle(byte[] message) {
  	int header=37;
  	int expectedSize=0;
  	boolean result=false;
    expectedSize=ByteUtils.readIntAt4(message);	//Header data
    int version=ByteUtils.readIntAt8(message);
    sequence=ByteUtils.readIntAt12(message);
  	if(expectedSize<header){
  		Log.e("Sonar4", "Ping data message size too small ("+expectedSize+")");
  	}
  	else if(!ByteUtils.checkVersion("Ping data",version)){
  	}
  	else {
     // Cleared on every message that passes the header checks, so isComplete is true only between
     // the last segment's handle and the next message.
     this.complete =false;
  	 int error=ByteUtils.readIntAt(message,16);
  	 // Payload bytes in this message; for example, a declared size of 337 gives 300.
  	 int payloadSize=(expectedSize-header);
  	 // A nonzero error drops only this message, returns false and leaves the assembly state
  	 // untouched.
  	 if(error!=0) {
  		  errorCount++;
  		  Log.e("Sonar4", "Error in PingData = " + error + " Count=" + errorCount + " - ping dropped");
  	 }
  	 else {
     	 int pingOffset=ByteUtils.readIntAt(message,20);
    	 int pingLength=ByteUtils.readIntAt(message,24);
    	 int pingChunk=ByteUtils.readIntAt(message,28);
    	 pingType	=ByteUtils.readByteAt(message,32); 	  //ping type
    	 int pingSeq	=ByteUtils.readByteAt(message,33)&0x00ff; 	  //ping sequence
    	 int segNum	=ByteUtils.readByteAt(message,34)&0x00ff; 	  //current segment (0 based)
    	 int segTot	=ByteUtils.readByteAt(message,35)&0x00ff; 	  //segment total (1 based)
    	 configIndex	=ByteUtils.readByteAt(message,36)&0x00ff; 	  //config index
    	 pingSequence=pingSeq;
    	 // While idle, only a segment 0 at offset 0 starts assembly. All other segments are
    	 // ignored until one arrives.
    	 if (assembling == false) {
    		 assembling = ((segNum == 0) && (pingOffset == 0)); //synchronise to start of ping
    		 if (assembling == true) {
    			 lastSegment = -1;
    			 dataIndex = 0;
    		 }
    	 }
    	 if (assembling == true ) {
    		 // A gap or repeat in segment numbers abandons the ping. The offending segment is not
    		 // used as a new start, so assembly resumes at a later segment 0 with offset 0.
    		 if (segNum != (lastSegment + 1)) {  //segment count out of sync
        		 errorCount++;
        		 Log.e("Sonar4", "Error in segment number = " + segNum + " expected = " + (lastSegment + 1) + ", Count = " + errorCount + " - ping dropped");
                 Log.i("Sonar4","PingDataHdr syn="+assembling+" len="+payloadSize+" idx="+dataIndex+" tot="+totalLength+" lst="+lastSegment+" err="+error+" off="+pingOffset+" dl="+pingLength+" cl="+pingChunk+" typ="+pingType+" seq="+pingSeq+" seg="+segNum+" nseg="+segTot);
    			 assembling = false;
    			 totalLength = 0;
    			 dataIndex = 0;
    		 }
    		 else if (pingOffset < 0 || payloadSize > pingData.length - pingOffset || payloadSize > message.length - header) {  //segment outside ping buffer
        		 errorCount++;
        		 Log.e("Sonar4", "Error in ping data segment offset = " + pingOffset + " len = " + payloadSize + ", Count = " + errorCount + " - ping dropped");
    			 assembling = false;
    			 totalLength = 0;
    			 dataIndex = 0;
    		 }
    		 else {
    			 // An offset that differs from the running total is only logged. The data is still
    			 // written at the offset the header gives.
    			 if (dataIndex != pingOffset) {  //ping offset out of sync
    				 Log.e("Sonar4", "Error in Ping data Offset = " + pingOffset + " expected = " + dataIndex);
                     Log.e("Sonar4","PingDataHdr syn="+assembling+" len="+payloadSize+" idx="+dataIndex+" tot="+totalLength+" lst="+lastSegment+" err="+error+" off="+pingOffset+" dl="+pingLength+" cl="+pingChunk+" typ="+pingType+" seq="+pingSeq+" seg="+segNum+" nseg="+segTot);
    		     }
    			 lastSegment = segNum;
        		 // The buffer is zeroed at the first segment, so it holds only this ping's bytes.
        		 if (segNum == 0) java.util.Arrays.fill(pingData,(byte)0);
        		 ByteUtils.copyBytes(message,pingData,pingOffset,header,payloadSize);
            	 // dataIndex counts bytes received, not the highest offset written.
            	 dataIndex=dataIndex + payloadSize;
    		 }
    	 }
    	 // Three 300-byte segments numbered 0 to 2 with segTot 3 finish at segNum 2 with
    	 // totalLength 900. assembling stays true and lastSegment returns to -1, so the next
    	 // ping's segment 0 is accepted straight away.
    	 if ((segTot == (segNum + 1)) && (assembling == true)) {  //last segment
     		 totalLength = dataIndex;
    		 complete = true;
        	 // A mismatch with the header's declared length is only logged; the ping is still
        	 // marked complete.
        	 if (totalLength != pingLength) {  //ping length failed
        		 Log.e("Sonar4", "Error in ping data len = " + pingLength + " expected = " + totalLength);
                 Log.e("Sonar4","PingDataHdr syn="+assembling+" len="+payloadSize+" idx="+dataIndex+" tot="+totalLength+" lst="+lastSegment+" err="+error+" off="+pingOffset+" dl="+pingLength+" cl="+pingChunk+" typ="+pingType+" seq="+pingSeq+" seg="+segNum+" nseg="+segTot);
    		 }
			lastSegment = -1;
        	dataIndex = 0;
     	 }
  	 // True for every error-free message, even when its segment was dropped.
  	 result=true;
     }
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
	   // Returns to the idle state, so assembly restarts only at the next segment 0 at offset 0.
	   // The buffer contents are left as they are.
	   dataIndex=0;
	   lastSegment=9000;
	   errorCount=0;
  	   assembling=false;
  	   pingType=0;
	   configIndex=0;
  	   totalLength=0;
  	   complete=false;
  	   pingSequence=-1;
	}
	
	public boolean isComplete(){
		return this.complete;
	}
	public byte[] getPingData(){
		return this.pingData;
	}
	public int getConfigIndex(){
		return this.configIndex;
	}
	public int getTotalLength(){
		return this.totalLength;
	}

	public int getPingSequence(){
		return this.pingSequence;
	}

}
