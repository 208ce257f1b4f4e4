/*
 * Shows the slide at slideIndex on the switcher, then advances the index, wrapping after the last:
 * with nine slides, index 8 becomes 9, then 0.
 */
package com.selvirex.wi_fish.activity;

class SlideAdvancer implements Runnable {
	final SlideshowActivity activity;
	
	SlideAdvancer(SlideshowActivity a) {
		activity = a;
	}
	
	@Override public void run() {
		activity.switcher.setImageResource(SlideshowActivity.slideImages[activity.slideIndex++]);
		activity.slideIndex %= SlideshowActivity.slideImages.length;
	}
}
