/*
 * Runs on the scheduler thread and hands each tick to the UI thread as a SlideAdvancer, because
 * the views may only change there.
 */
package com.selvirex.wi_fish.activity;

class SlideTicker implements Runnable {
	final SlideshowActivity activity;
	
	SlideTicker(SlideshowActivity a) {
		activity = a;
	}
	
	@Override public void run() {
		activity.runOnUiThread(new SlideAdvancer(activity));
	}
}
