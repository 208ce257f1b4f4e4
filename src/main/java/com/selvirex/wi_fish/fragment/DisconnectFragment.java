/*
 * Shows an unframed disconnect notice that the user cannot cancel. Its only way out is the quit
 * button, which opens a ConfirmQuitFragment on top of it. The button listener is attached in
 * onActivityCreated because the view exists only after onCreateView has inflated it.
 */
package com.selvirex.wi_fish.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvirex.wi_fish.R;

public class DisconnectFragment extends DialogFragment implements View.OnClickListener {
	

	public static DisconnectFragment newInstance() {
		return new DisconnectFragment();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    Log.i("DisconnectFragment", "onActivityCreated");
	    View view = getView();
		if (view != null) {
			Button quitButton = (Button)view.findViewById(R.id.disconnect_quit);
			quitButton.setOnClickListener(this);
		}
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.disconnect_quit) {
			ConfirmQuitFragment dialog = ConfirmQuitFragment.newInstance();
			// The confirm dialog stacks over this one, so answering no there leaves this notice
			// showing.
			dialog.show(getFragmentManager(), "confirm_quit");
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.i("DisconnectFragment", "onCreate");
	    // Back presses and touches outside the dialog do not dismiss the notice.
	    setCancelable(false);
	    setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.i("DisconnectFragment", "onCreateView");
		return inflater.inflate(R.layout.disconnect_popup, container, false);
	}

}
