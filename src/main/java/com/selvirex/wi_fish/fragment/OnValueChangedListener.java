/*
 * Callback that hands one new int value to whoever implements it.
 */
package com.selvirex.wi_fish.fragment;

public interface OnValueChangedListener
{
	public void onValueChanged( int newValue );
}
