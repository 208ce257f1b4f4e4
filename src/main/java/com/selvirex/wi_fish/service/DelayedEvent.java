package com.selvirex.wi_fish.service;

/**
 * The field "event" holds the event code to post; the wait is set in scheduleEvent.
 */
class DelayedEvent implements Runnable {

	final SounderService service;
	
	final int event;
	
	DelayedEvent(SounderService service, int event) {
		this.service = service;
		this.event = event;
	}
	
	@Override
	public void run() {
		this.service.postEvent(this.event);
	}
}
