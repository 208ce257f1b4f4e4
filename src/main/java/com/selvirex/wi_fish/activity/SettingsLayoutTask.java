package com.selvirex.wi_fish.activity;

import android.view.ViewGroup;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.util.DisplayUtils;

class SettingsLayoutTask implements Runnable {
	final SonarTraceActivity activity;
	
	final int targetHeight;
	final int traceType;
	
	/**
	 * Arguments are stored as given.
	 */
	SettingsLayoutTask(SonarTraceActivity a, int targetHeight, int traceType) {
		activity = a;
		this.targetHeight = targetHeight;
		this.traceType = traceType;
	}
	
	@Override
	public void run() {
		int sonarSettingsHeight = (int) activity.getResources().getDimension(R.dimen.sonar_settings_height); 
		// E.g. 200 px settings height minus 12 dp at density 2 (24 px) gives a 176 px shift.
		int shiftHeight = sonarSettingsHeight - DisplayUtils.dpToPixels(activity.getApplicationContext(), 12); 
		
		activity.mainLayout.setTranslationY(shiftHeight);
		
		ViewGroup.LayoutParams lp;
		lp = activity.mainLayout.getLayoutParams();
		
		// Shrink the layout by the shift
		lp.height = targetHeight - shiftHeight;
		// The layout shrinks by the shift so its bottom stays in place after the translation.
		activity.mainLayout.setLayoutParams(lp);

		// Update state & view
		if (traceType == 1) {
			// Trace type 1 marks the downvision settings; any other value marks sonar.
			activity.downvisionSettingsShown = true;
			activity.setViewConfiguration(0);
		} else {
			activity.sonarSettingsShown = true;
			activity.setViewConfiguration(1);
		}
	}
}
