/*
 * Waits for the first global layout of the gesture container, then removes itself so it runs only
 * once. It then calls applyFullscreenLayout with 0 if the sonar settings are flagged as shown and
 * with 1 if the downvision settings are; both calls run when both flags are set.
 */
package com.selvirex.wi_fish.activity;

import android.os.Build;
import android.view.ViewTreeObserver;

class SonarTraceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final SonarTraceActivity activity;
	
	SonarTraceLayoutListener(SonarTraceActivity a) {
		activity = a;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onGlobalLayout() {
		// Only needed once: deregister this listener
		if (Build.VERSION.SDK_INT < 16) {
			// Below API 16 only the older method name exists.
			activity.gestureContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			activity.gestureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		
		if (activity.sonarSettingsShown) {
			activity.applyFullscreenLayout(0, false);
		}
		
		if (activity.downvisionSettingsShown) {
			activity.applyFullscreenLayout(1, false);
		}
	}
}
