/*
 * Array adapter that shows each ValueLabel's label string resource in a dropdown_item row, both in
 * the closed control and in its drop-down list. The value field is carried along but never drawn.
 */
package com.selvirex.wi_fish.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvirex.wi_fish.R;

public class ValueLabelAdapter extends ArrayAdapter<ValueLabel>
{
    public ValueLabelAdapter( Context context, int textViewResourceId, ValueLabel[] items )
    {
        super( context, textViewResourceId, items );
    }

    /**
     * Reuses a recycled row when one is given, otherwise inflates dropdown_item. setText with an
     * int treats label as a string resource id.
     */
    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        View view = convertView;
        if ( view == null )
        {
            view = View.inflate( getContext(), R.layout.dropdown_item, null );
        }

        TextView valueView = (TextView) view.findViewById( R.id.value );

        ValueLabel item = getItem( position );

        valueView.setText( item.label );

        return view;
    }

    /**
     * Builds the same row as getDropDownView, so the closed control looks like a drop-down entry.
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view = convertView;
        if ( view == null )
        {
            view = View.inflate( getContext(), R.layout.dropdown_item, null );
        }

        TextView valueView = (TextView) view.findViewById( R.id.value );

        ValueLabel item = getItem( position );

        valueView.setText( item.label );

        return view;
    }
}
