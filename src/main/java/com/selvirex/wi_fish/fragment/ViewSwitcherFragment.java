/*
 * Anchored popup grid for choosing a display mode. Attached to a SonarTraceActivity, it offers the
 * three sonar views and saves the choice through that activity. Attached to a FragmentHost, it
 * offers the map, camera and waypoint-list screens and switches between them. onCreateView builds
 * the adapter and highlights the current mode, ViewSwitcherItemClickListener applies a tap, and
 * the layout task sizes the dialog and places it against the view given by anchorId.
 */
package com.selvirex.wi_fish.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.FragmentHost;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.util.DisplayUtils;
import com.selvirex.wi_fish.view.GestureContainer;

public class ViewSwitcherFragment extends DialogFragment
{
	/**
	 * Sonar view choices, where mode is the value read from and saved to SonarTraceActivity's view
	 * configuration.
	 */
	private static final ViewMode[] viewModes = new ViewMode[] { new ViewMode(R.drawable.view_fish_down, 2),
																	new ViewMode(R.drawable.view_fish, 1),
																	new ViewMode(R.drawable.view_down, 0) };

	/**
	 * The full screens of a FragmentHost (map, camera, waypoint list), mode being the ScreenId
	 * ordinal.
	 */
	static final ViewMode[] screenModes = new ViewMode[] { new ViewMode(R.drawable.ic_pos, GestureContainer.ScreenId.MAP.ordinal()),
																	new ViewMode(R.drawable.camera_arrow_right, GestureContainer.ScreenId.CAMERA.ordinal()),
																	new ViewMode(R.drawable.ic_new_waypoint, GestureContainer.ScreenId.WAYPOINT_LIST.ordinal()) };

	SonarTraceActivity traceActivity;
	/**
	 * Set instead of traceActivity when a FragmentHost shows the switcher: it then switches the
	 * host's screens.
	 */
	FragmentHost fragmentHost;
	ViewSwitcherAdapter switcherAdapter;
	int anchorId;
	/**
	 * Starts at 3, which matches none of the viewModes modes; it keeps that value only when a host
	 * reports no current view.
	 */
	private int currentMode = 3;
	private GridView gridView;


	/**
	 * The anchor id travels in the arguments Bundle and is read back in onCreate, so it survives
	 * re-creation of the fragment.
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

		// Places the dialog now, then again from a posted task that runs on a later turn of the UI
		// thread, after it has fixed the window width.
		DisplayUtils.positionDialog( getActivity(), anchorId, getView(), getDialog() );
		final View root = getView();
		if ( null != root )
		{
			root.post( new ViewSwitcherLayoutTask( this ) );
		}
	}

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// At most one of the two references is set, and which one decides both the mode list and
		// how a tap is applied.
		if ( activity instanceof SonarTraceActivity )
		{
			traceActivity = (SonarTraceActivity)activity;
		}
		else if ( activity instanceof FragmentHost )
		{
			fragmentHost = (FragmentHost)activity;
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
		final ViewMode[] modes = traceActivity != null ? viewModes : screenModes;
		switcherAdapter = new ViewSwitcherAdapter( getActivity(), modes );
		gridView.setAdapter( switcherAdapter );
		if ( traceActivity != null )
		{
			currentMode = traceActivity.getViewConfiguration();
		}
		else if ( fragmentHost.getCurrentView() != null )
		{
			currentMode = fragmentHost.getCurrentView().ordinal();
		}

		// Highlights the entry whose mode equals currentMode; if none matches, the first entry
		// stays highlighted.
		int index = 0;
		for ( ViewMode viewMode : modes )
		{
			if ( viewMode.mode == currentMode )
			{
				switcherAdapter.setSelectedIndex( index );
				switcherAdapter.notifyDataSetChanged();
			}
			index++;
		}

		gridView.setOnItemClickListener( new ViewSwitcherItemClickListener( this ) );

		// A transparent selector leaves the adapter's backgrounds as the only highlight.
		gridView.setSelector( android.R.color.transparent );
		return root;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Both references are cleared so the fragment keeps no activity after detaching.
		traceActivity = null;
		fragmentHost = null;
	}
}
