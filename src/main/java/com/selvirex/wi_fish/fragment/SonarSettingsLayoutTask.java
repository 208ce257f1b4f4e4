package com.selvirex.wi_fish.fragment;

import android.view.Surface;
import android.view.ViewGroup.LayoutParams;

import com.selvirex.wi_fish.util.DisplayUtils;

class SonarSettingsLayoutTask
implements Runnable
{
	final SonarSettingsFragment settingsFragment;
	
	SonarSettingsLayoutTask( SonarSettingsFragment settingsFragment )
	{
		this.settingsFragment = settingsFragment;
	}
	
	@Override
	public void run()
	{
		// The fragment must still be attached when this runs, because getActivity and getDialog
		// are dereferenced directly.
		final boolean isTablet = DisplayUtils.isSmallDevice( settingsFragment.getActivity().getApplicationContext() );
		if ( isTablet )
		{
			
			final int orientation = DisplayUtils.getOrientation( settingsFragment.getActivity().getApplicationContext() );
			if ( Surface.ROTATION_90 == orientation )
			{
				// Width is stretched only when isSmallDevice is true and the rotation is 90. In
				// every other case the dialog keeps its size.
				settingsFragment.getDialog().getWindow().setLayout( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			}
		}
		
		// Positioning comes after any resize, so the placement uses the final window size.
		DisplayUtils.positionDialog( settingsFragment.getActivity(), settingsFragment.anchorId, settingsFragment.getView(), settingsFragment.getDialog() );
	}
	
}
