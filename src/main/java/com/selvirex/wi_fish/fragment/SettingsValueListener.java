/*
 * Keeps a SonarSettingsFragment reference; its onValueChanged body is empty, so any value passed
 * in is discarded.
 */
package com.selvirex.wi_fish.fragment;

class SettingsValueListener
implements	OnValueChangedListener
{
	
	final SonarSettingsFragment settingsFragment;
	
	SettingsValueListener( SonarSettingsFragment settingsFragment )
	{
		this.settingsFragment = settingsFragment;
	}
	
	@Override
	public void onValueChanged( int newValue )
	{
	}
}
