/*
 * Asks the user to confirm quitting in an alert dialog. A yes press calls exitActivity on the
 * host, while no only lets the dialog close. The fragment is the listener for both buttons.
 */
package com.selvirex.wi_fish.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.SonarTraceActivity;

public class ConfirmQuitFragment extends DialogFragment implements DialogInterface.OnClickListener {
	

	public static ConfirmQuitFragment newInstance() {
		return new ConfirmQuitFragment();
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The host must be a SonarTraceActivity, or this cast throws.
			SonarTraceActivity parent = (SonarTraceActivity)getActivity();
			parent.exitActivity();
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
        	.setTitle(R.string.quit_confirm)
        	.setPositiveButton(R.string.quit_yes, this)
        	.setNegativeButton(R.string.quit_no, this)
        	.create();
	}

}
