package com.selvirex.wi_fish.fragment;

import android.view.View;
import android.widget.AdapterView;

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
		// The highlight is updated and the mode saved before dismissing. traceActivity must be
		// attached here or the save fails.
		switcherFragment.switcherAdapter.setSelectedIndex( position );
		switcherFragment.switcherAdapter.notifyDataSetChanged();
		switcherFragment.traceActivity.setViewConfigurationAndSave( switcherFragment.switcherAdapter.getViewMode( position ).mode );
		switcherFragment.dismiss();
	}
}
