/*
 * Returned from onBind, so bound clients reach the service only through SounderControl.
 */
package com.selvirex.wi_fish.service;

import android.os.Binder;

public class LocalBinder extends Binder {

	final SounderService service;
	
	public LocalBinder(SounderService service) {
		this.service = service;
	}
	
	public SounderControl getService() {
		return this.service;
	}
}
