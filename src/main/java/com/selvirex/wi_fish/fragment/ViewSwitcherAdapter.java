/*
 * Grid adapter for ViewSwitcherFragment that draws each ViewMode as an icon cell. The cell at
 * selectedIndex gets an orange background and the rest get a selector background. Callers change
 * the highlight through setSelectedIndex and then call notifyDataSetChanged so the grid redraws,
 * as ViewSwitcherFragment and ViewSwitcherItemClickListener both do.
 */
package com.selvirex.wi_fish.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selvirex.wi_fish.R;

public class ViewSwitcherAdapter extends BaseAdapter
{
	private Context context;
	private ViewMode[] items;
	/**
	 * Position of the highlighted cell; it stays at the first cell unless a caller sets another.
	 */
	private int selectedIndex = 0;

	public ViewSwitcherAdapter( Context context, ViewMode[] items )
	{
		this.context = context;
		this.items = items;
	}

	public ViewMode getViewMode( int index )
	{
		return items[index];
	}

	public void setSelectedIndex( int index )
	{
		this.selectedIndex = index;
	}
	
	@Override
	public int getCount()
	{
		return items.length;
	}

	@Override
	public Object getItem( int position )
	{
		return getViewMode( position );
	}

	@Override
	public long getItemId( int position )
	{
		// The position serves as the id, since items is set only in the constructor.
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// A new ImageView is inflated on every call; convertView is not consulted.
		ImageView icon = (ImageView)View.inflate( context, R.layout.item_view_switcher_dialog, null );
		icon.setImageResource( items[position].iconResId );
		
		if ( selectedIndex == position )
		{ 
			icon.setBackgroundResource( android.R.color.holo_orange_dark );
		}
		else
		{
			icon.setBackgroundResource( R.drawable.view_switcher_item_selector );
		}

		// Each cell gets a fixed size from dimension resources, truncated to whole pixels.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams( 0, 0 );
		params.width = (int)context.getResources().getDimension( R.dimen.view_switcher_column_width ); 
		params.height = (int)context.getResources().getDimension( R.dimen.view_switcher_column_height );
		icon.setLayoutParams( params );
		return icon;
	}
}
