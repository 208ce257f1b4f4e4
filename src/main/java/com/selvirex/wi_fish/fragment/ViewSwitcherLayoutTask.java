/*
 * Posted by ViewSwitcherFragment to set the dialog window to a width from a dimension resource
 * with wrapped height, then place the dialog against anchorId again after that resize.
 */
package com.selvirex.wi_fish.fragment;

import android.view.ViewGroup.LayoutParams;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.util.DisplayUtils;

class ViewSwitcherLayoutTask
implements Runnable
{
	final ViewSwitcherFragment switcherFragment;
	
	ViewSwitcherLayoutTask( ViewSwitcherFragment switcherFragment )
	{
		this.switcherFragment = switcherFragment;
	}
	
	@Override
	public void run()
	{
		switcherFragment.getDialog().getWindow().setLayout( (int)switcherFragment.getResources().getDimension( R.dimen.view_switcher_width ), LayoutParams.WRAP_CONTENT );
		DisplayUtils.positionDialog( switcherFragment.getActivity(), switcherFragment.anchorId, switcherFragment.getView(), switcherFragment.getDialog() );
	}
}
