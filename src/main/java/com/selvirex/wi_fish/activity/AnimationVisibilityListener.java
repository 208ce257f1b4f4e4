/*
 * Shows the activity's screenshot feedback view while an animation plays and sets it to GONE when
 * the animation ends; repeats leave the visibility unchanged.
 */
package com.selvirex.wi_fish.activity;

import android.view.View;
import android.view.animation.Animation;

class AnimationVisibilityListener implements Animation.AnimationListener {
	final SonarTraceActivity activity;
	
	AnimationVisibilityListener(SonarTraceActivity a) {
		activity = a;
	}
	
	@Override
	public void onAnimationEnd(Animation a) {
		activity.screenshotFeedbackView.setVisibility(View.GONE);
	}
	
	@Override
	public void onAnimationRepeat(Animation a) { }
	
	@Override
	public void onAnimationStart(Animation a) {
		activity.screenshotFeedbackView.setVisibility(View.VISIBLE);
	}
	
}
