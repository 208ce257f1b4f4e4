/*
 * Scheduled by TraceTask after WiFi is lost; while a handler is set, it ends tracing and shuts the
 * sounder down.
 */
package com.selvirex.wi_fish.service;

class LandingPageTask implements Runnable {

	final SounderService service;
	
	LandingPageTask(SounderService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		if (this.service.handler != null) {
			this.service.cancelTrace();
			this.service.sounder.shutdown();
			this.service.postEvent(17);
		}
	}
}
