/*
 * Scheduled 15 seconds after connect. If the connection task is still running, it interrupts the
 * task, marks the service disconnected and posts event 11. It then clears connectTask.
 */
package com.selvirex.wi_fish.service;

import android.util.Log;

class TimeoutTask implements Runnable {

	final SounderService service;
	
	TimeoutTask(SounderService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		Log.d(SounderService.TAG, "Timeout task ran!");
		if (!this.service.connectTask.isDone()) {
			// Connection didn't complete
			Log.d(SounderService.TAG, "Canceling connection task");
			this.service.connectTask.cancel(true);
			this.service.connected = false;
			this.service.postEvent(11);
		}
		this.service.connectTask = null;
	}
}
