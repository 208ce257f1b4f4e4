package com.selvirex.wi_fish.fragment;

/**
 * Refreshes each enabled control group in a fixed order: sensitivity, range, then options.
 */
class SonarSettingsActionTask
implements Runnable
{
	final SonarSettingsFragment settingsFragment;
	final boolean firstEnabled, secondEnabled, thirdEnabled;
	
	SonarSettingsActionTask( SonarSettingsFragment settingsFragment, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled )
	{
		this.settingsFragment = settingsFragment;
		this.firstEnabled = firstEnabled;
		this.secondEnabled = secondEnabled;
		this.thirdEnabled = thirdEnabled;
	}
	
	@Override
	public void run()
	{
		if(firstEnabled)
			settingsFragment.updateSensitivityControls();
			
		if(secondEnabled)
			settingsFragment.updateRangeControls();
		
		if(thirdEnabled)
			settingsFragment.updateOptionsControls();
	}
}
