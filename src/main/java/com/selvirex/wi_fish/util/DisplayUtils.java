package com.selvirex.wi_fish.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selvirex.wi_fish.R;

public class DisplayUtils {

	
	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
	
	
	public static int dpToPixels(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, for example 5 dp at density 1.5 gives 7.5 + 0.5,
		// which becomes 8.
		return (int) (dp * scale + 0.5f);
	}
	
	
	/**
	 * Places the dialog just below the anchor, shifted left by half the anchor's width. If the
	 * anchor is not found, it goes to 0,0. A null view leaves the dialog as it is.
	 */
	public static void positionDialog(Activity parent, int anchorId, View view, Dialog dialog) {
		if (view != null) {
			int anchorX = 0;
			int anchorY = 0;
			int anchorWidth = 0;
			int anchorHeight = 0;
			View anchor = parent.findViewById(anchorId);
			if (anchor != null) {
			    int[] location = new int[2];
			    anchor.getLocationOnScreen(location);
			    anchorX = location[0];
			    // The status bar height is taken off so the on-screen y matches the dialog's
			    // top-gravity offset.
			    anchorY = location[1] - getStatusBarHeight(parent);
			    anchorWidth = anchor.getWidth();
			    anchorHeight = anchor.getHeight();
			}
			
			Window window = dialog.getWindow();
			window.setGravity(Gravity.LEFT | Gravity.TOP);
			WindowManager.LayoutParams params = window.getAttributes();
			// For example, an anchor at x 100 with width 80 gives x 60. Clamping keeps the dialog
			// from going off the left edge.
			params.x = Math.max(0, anchorX - (anchorWidth / 2));
			params.y = anchorY + anchorHeight;
			window.setAttributes(params); 
		}
	}
	
	
	/**
	 * Get the status bar height (if any).
	 * 
	 * @param context the current context (e.g. an activity)
	 * 
	 * @return the status bar height
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// An identifier of 0 means the resource does not exist, and the height stays 0.
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	
	/**
	 * Check if we are running on a small screen device.
	 * 
	 * @return <code>true</code> if current device has a small screen, <code>false</code> other wise
	 */
	public static boolean isSmallDevice(Context context) {
		return context.getResources().getBoolean(R.bool.small_device);
	}
	
}
