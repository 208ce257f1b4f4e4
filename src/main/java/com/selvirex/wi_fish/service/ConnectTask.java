/*
 * Runs on the service executor to open the sounder connection, then calls receiveMessage until it
 * reports nothing remaining, posting progress as message 2. A finished connection records the
 * current SSID and posts event 10. An interrupted or unfinished one stops the heartbeat and posts
 * event 11. A failed open posts message 11 with the error id and text. Any throwable is logged and
 * written to the error reporter.
 */
package com.selvirex.wi_fish.service;

import android.util.Log;

class ConnectTask implements Runnable {

	final SounderService service;
	
	ConnectTask(SounderService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		try {
			// Cleared first so that a failed attempt leaves no stale SSID for TraceTask to compare
			// against.
			this.service.connectedSsid = null;
			// On failure, openConnections fills index 0 with an Integer message id and index 1
			// with the text, as the casts below read them.
			Object[] reason = new Object[2];
			if (this.service.sounder.openConnections(reason)) {
				Log.d(SounderService.TAG, "Connected to WiFi!");
				
				// Wait for connection to complete
				int remaining;
				boolean canceled;
				do {
					// Report progress
					remaining = this.service.sounder.receiveMessage();
					// arg1 counts the steps done: for example, a total of 5 with 3 remaining gives
					// 2.
					this.service.postMessage(2, this.service.sounder.getRemainingCount() - remaining, -1, null);
					
					// was I canceled?
					canceled = Thread.currentThread().isInterrupted();
					if (canceled) {
						Log.w(SounderService.TAG, "Connection task canceled!");
						this.service.sounder.stopHeartbeat();
						this.service.connected = false;
						this.service.postEvent(11);
					}
					
				} while((remaining > 0) && !canceled);
				
				// Store connection status
				this.service.connected = remaining == 0;
				
				// Did the connection complete?
				if (this.service.connected) {
					this.service.connectedSsid = this.service.getCurrentSsid();
					Log.d(SounderService.TAG, "Good SSID: " + this.service.connectedSsid);
					this.service.postEvent(10);
				} else if (!canceled) {
					this.service.sounder.stopHeartbeat();
					this.service.postEvent(11);
				}
			} else {
				Log.w(SounderService.TAG, "Not connected to WiFi!");
				this.service.connected = false;
				int errmsgId = (Integer)reason[0];
				String errmsg = (String)reason[1];
				this.service.postMessage(11, errmsgId, -1, errmsg);
			}
		} catch(Throwable e) {
			String message = "Error in ConnTask:\n" + Log.getStackTraceString(e);
			Log.e(SounderService.TAG, message);
			this.service.errorReporter.writeReport("connect", message);
		}
	}
}
