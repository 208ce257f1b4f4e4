package com.selvirex.wi_fish.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.selvirex.wi_fish.R;

class ScreenshotTask implements Runnable {
	final SonarTraceActivity activity;
	final String path;
	
	ScreenshotTask(SonarTraceActivity a, String p) {
		activity = a;
		path = p;
	}
	
	@Override
	public void run() {
		// Bitmaps come from the drawing cache, so the cache is enabled only around each capture.
		int visibility;
		Bitmap screenContentImage, actionBarImage;
		
		// Create screenshot bitmaps
		View trace = activity.findViewById(R.id.screenshot_content);
		trace.setDrawingCacheEnabled(true);
		screenContentImage = Bitmap.createBitmap(trace.getDrawingCache());
		trace.setDrawingCacheEnabled(false);
		
		View titleBar = activity.getActionBar().getCustomView();
		titleBar.setDrawingCacheEnabled(true);
		actionBarImage = Bitmap.createBitmap(titleBar.getDrawingCache());
		titleBar.setDrawingCacheEnabled(false);
		
		// Show the history controls only while a trace view is in history mode
		visibility = (activity.downvisionTraceView.isPaused() ||
					  activity.sonarTraceView.isPaused()) ? View.VISIBLE : View.GONE;  
		// The history controls are shown only while a trace view is in history mode.
		activity.historyScrollbar.setVisibility(visibility);
		activity.fastForwardButton.setVisibility(visibility);
		
		// Apply a 'reverse' image feedback animation
		activity.screenshotFeedbackView.startAnimation(activity.fadeAnimation);

		// Save the images on a separate thread
		new Thread(new SnapshotSaver(activity, path, activity.downvisionSnapshot, 
				activity.sonarSnapshot, screenContentImage, actionBarImage)).start();
		
		// Clear screenshot bitmaps from memory
		activity.downvisionSnapshot = null;
		// The saver already holds these snapshots as arguments, so clearing the fields does not
		// affect the save.
		activity.sonarSnapshot = null;
	}
}
