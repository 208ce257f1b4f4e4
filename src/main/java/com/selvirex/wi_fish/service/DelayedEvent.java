package com.selvirex.wi_fish.service;

/**
 * The field "delay" holds the event code to post, not a time; the wait is set in scheduleEvent.
 */
class DelayedEvent implements Runnable {

	final SounderService service;
	
	final int delay;
	
	DelayedEvent(SounderService service, int delay) {
		this.service = service;
		this.delay = delay;
	}
	
	@Override
	public void run() {
		this.service.postEvent(this.delay);
	}
}
