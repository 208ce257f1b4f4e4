/*
 * Shows a frameless software update warning dialog that its dismiss button closes. When the dialog
 * is dismissed with the checkbox ticked, a true flag under software_update_dialog_dismiss is
 * stored in the host activity's private preferences. Unlike the sonar warning, the choice is
 * persisted rather than sent through a Handler.
 */
package com.selvirex.wi_fish.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.selvirex.wi_fish.R;

public class SoftwareUpdateWarningFragment extends DialogFragment implements View.OnClickListener
{
	private final static String	TAG	= "UpdateWarningFragment";
	private CheckBox warningCheckBox;
	
	/**
	 * Plain factory with no arguments bundle, since the dialog needs no configuration.
	 */
	public static SoftwareUpdateWarningFragment newInstance()
	{
		return new SoftwareUpdateWarningFragment();
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.df_warning_dismiss)
		{
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.dragonfly_software_update_warning_popup, container, false);
		warningCheckBox = ((CheckBox) view.findViewById(R.id.df_warning_checkbox));
		((Button) view.findViewById(R.id.df_warning_dismiss)).setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		
		// Runs however the dialog closes; an unticked box writes nothing, so an earlier true value
		// is never cleared here.
		if(warningCheckBox.isChecked())
		{
			SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			// getPreferences uses the preferences file specific to the host activity, so only
			// reads through that same activity see this flag; commit writes synchronously before
			// returning.
			prefs.edit().putBoolean("software_update_dialog_dismiss", true).commit();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
