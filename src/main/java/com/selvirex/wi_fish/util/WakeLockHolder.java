/*
 * Keeps the CPU running with a partial wake lock named "WiFishWake_" plus the tag, held until
 * release. Each acquire creates a new lock, so each release must follow exactly one acquire.
 */
package com.selvirex.wi_fish.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHolder {
	
	
	private Context context;
	
	
	private PowerManager.WakeLock wakeLock;
	
	
	private String tag;
	
    
    public WakeLockHolder(Context context, String tag) {
    	this.context = context;
    	this.tag = tag;
    }

    
	public void acquire() {
	    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
	    	"WiFishWake_" + tag);
	    wakeLock.acquire();
	}
	
	
	public void release() {
	    wakeLock.release();
	    wakeLock = null;
	}
	
}
