/*
 * Applies a tapped switcher cell: it highlights the cell, then either saves the mode as the trace
 * activity's view configuration or shows the host screen whose ScreenId ordinal equals the mode,
 * and finally closes the dialog.
 */
package com.selvirex.wi_fish.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.selvirex.wi_fish.view.GestureContainer;

class ViewSwitcherItemClickListener
implements AdapterView.OnItemClickListener
{
	final ViewSwitcherFragment switcherFragment;

	ViewSwitcherItemClickListener( ViewSwitcherFragment switcherFragment )
	{
		this.switcherFragment = switcherFragment;
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// The highlight is updated and the mode saved (or the host's screen switched) before
		// dismissing.
		switcherFragment.switcherAdapter.setSelectedIndex( position );
		switcherFragment.switcherAdapter.notifyDataSetChanged();
		final int mode = switcherFragment.switcherAdapter.getViewMode( position ).mode;
		if ( switcherFragment.traceActivity != null )
		{
			switcherFragment.traceActivity.setViewConfigurationAndSave( mode );
		}
		else
		{
			// Indexing ScreenId.values() by mode works because screenModes stores ordinals as
			// modes.
			switcherFragment.fragmentHost.showView( GestureContainer.ScreenId.values()[mode] );
		}
		switcherFragment.dismiss();
	}
}
