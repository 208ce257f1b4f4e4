/*
 * Shows a frameless warning dialog that its dismiss button closes. When the dialog is dismissed
 * with the checkbox ticked, it sends a message with code 109 to the Handler passed to setHandler,
 * so setHandler has to be called before such a dismissal.
 */
package com.selvirex.wi_fish.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.selvirex.wi_fish.R;

public class NoSonarWarningFragment extends DialogFragment implements View.OnClickListener
{
	private final static String	TAG	= "NoSonarWarningFragment";
	private CheckBox warningCheckBox;
	private Handler handler;
	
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
		Log.i(TAG, "onCreate");
		// STYLE_NO_FRAME drops the standard dialog frame so the inflated layout draws its own,
		// styled by the CustomDialog theme.
		setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.dragonfly_warning_popup, container, false);
		warningCheckBox = ((CheckBox) view.findViewById(R.id.df_warning_checkbox));
		((Button) view.findViewById(R.id.df_warning_dismiss)).setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		
		// onDismiss runs however the dialog closes, including the button path through dismiss(),
		// so the checkbox is read only here.
		if(warningCheckBox.isChecked())
		{
			// obtainMessage takes a pooled Message already targeted at this handler; the receiver
			// gets only the what code.
			Message msg = handler.obtainMessage(109);
			handler.sendMessage(msg);
		}
	}
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
