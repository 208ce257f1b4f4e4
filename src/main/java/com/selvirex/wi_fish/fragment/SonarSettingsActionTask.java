/*
 * Runnable that refreshes selected control groups of a SonarSettingsFragment, in the order
 * sensitivity, range, options, running each only when its flag was set. The flags are final and
 * given at construction, so one task always performs the same refresh each time it runs.
 */
package com.selvirex.wi_fish.fragment;

class SonarSettingsActionTask
implements Runnable
{
	final SonarSettingsFragment settingsFragment;
	final boolean updateSensitivity, updateRange, updateOptions;
	
	SonarSettingsActionTask( SonarSettingsFragment settingsFragment, boolean updateSensitivity, boolean updateRange, boolean updateOptions )
	{
		this.settingsFragment = settingsFragment;
		this.updateSensitivity = updateSensitivity;
		this.updateRange = updateRange;
		this.updateOptions = updateOptions;
	}
	
	@Override
	public void run()
	{
		if(updateSensitivity)
			settingsFragment.updateSensitivityControls();
			
		if(updateRange)
			settingsFragment.updateRangeControls();
		
		if(updateOptions)
			settingsFragment.updateOptionsControls();
	}
}
