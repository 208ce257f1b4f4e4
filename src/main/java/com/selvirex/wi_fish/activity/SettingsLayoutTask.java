package com.selvirex.wi_fish.activity;

import android.view.ViewGroup;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.util.DisplayUtils;

class SettingsLayoutTask implements Runnable {
	final SonarTraceActivity activity;
	
	final int targetHeight;
	final int position;
	
	/**
	 * Arguments are stored as given: w becomes targetHeight and h becomes position.
	 */
	SettingsLayoutTask(SonarTraceActivity a, int w, int h) {
		activity = a;
		targetHeight = w;
		position = h;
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
		if (position == 1) {
			// Position 1 marks the downvision settings; any other value marks sonar.
			activity.downvisionSettingsShown = true;
			activity.setViewConfiguration(0);
		} else {
			activity.sonarSettingsShown = true;
			activity.setViewConfiguration(1);
		}
	}
}
