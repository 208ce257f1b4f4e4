package com.selvirex.wi_fish.fragment;

import android.content.res.Configuration;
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
		final boolean isSmallDevice = DisplayUtils.isSmallDevice( settingsFragment.getActivity().getApplicationContext() );
		if ( isSmallDevice )
		{
			
			final int orientation = DisplayUtils.getOrientation( settingsFragment.getActivity().getApplicationContext() );
			if ( Configuration.ORIENTATION_PORTRAIT == orientation )
			{
				// Width is stretched only when isSmallDevice is true and the orientation is portrait.
				// In every other case the dialog keeps its size.
				settingsFragment.getDialog().getWindow().setLayout( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			}
		}
		
		// Positioning comes after any resize, so the placement uses the final window size.
		DisplayUtils.positionDialog( settingsFragment.getActivity(), settingsFragment.anchorId, settingsFragment.getView(), settingsFragment.getDialog() );
	}
	
}
