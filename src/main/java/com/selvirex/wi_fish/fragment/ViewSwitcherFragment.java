package com.selvirex.wi_fish.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.util.DisplayUtils;

public class ViewSwitcherFragment extends DialogFragment
{
	/**
	 * Grid position is the index into this array. mode is compared with the activity's view
	 * configuration, so the order sets where each icon appears.
	 */
	private static final ViewMode[] viewModes = new ViewMode[] { new ViewMode(R.drawable.view_fish_down, 2),
																	new ViewMode(R.drawable.view_fish, 1),
																	new ViewMode(R.drawable.view_down, 0) };

	SonarTraceActivity traceActivity;
	ViewSwitcherAdapter switcherAdapter;
	int anchorId;
	private int currentMode = 3;
	private GridView gridView;


	/**
	 * Create the fragment only through this method: onCreate reads "anchorID" from the arguments
	 * and fails if none were set.
	 */
	public static ViewSwitcherFragment newInstance( int anchorId )
	{
		final ViewSwitcherFragment fragment = new ViewSwitcherFragment();

		final Bundle args = new Bundle();
		args.putInt( "anchorID", anchorId );
		fragment.setArguments( args );
		return fragment;
	}

	public ViewSwitcherFragment()
	{
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		DisplayUtils.positionDialog( getActivity(), anchorId, getView(), getDialog() );
		final View root = getView();
		if ( null != root )
		{
			// Posting delays sizing and positioning until the view has been attached and laid out.
			root.post( new ViewSwitcherLayoutTask( this ) );
		}
	}

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// Any other host leaves traceActivity null, and onCreateView and item clicks then fail.
		if ( activity instanceof SonarTraceActivity )
		{
			traceActivity = (SonarTraceActivity)activity;
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		final Bundle args = getArguments();
		anchorId = args.getInt( "anchorID" );

		setStyle( DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		final View root = inflater.inflate( R.layout.fragment_view_switcher_dialog, container, false );
		gridView = (GridView)root.findViewById( R.id.gridview );
		switcherAdapter = new ViewSwitcherAdapter( getActivity(), viewModes );
		gridView.setAdapter( switcherAdapter );

		int index = 0;
		// When no mode matches, the adapter's default index 0 stays highlighted.
		for ( ViewMode viewMode : viewModes )
		{
			if ( viewMode.mode == traceActivity.getViewConfiguration() )
			{
				switcherAdapter.setSelectedIndex( index );
				switcherAdapter.notifyDataSetChanged();
			}
			index++;
		}

		gridView.setOnItemClickListener( new ViewSwitcherItemClickListener( this ) );

		gridView.setSelector( android.R.color.transparent );
		return root;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropped on detach so the fragment holds no reference to a finished activity.
		traceActivity = null;
	}
}
