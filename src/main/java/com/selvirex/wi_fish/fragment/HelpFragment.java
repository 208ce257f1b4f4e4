/*
 * Shows an unframed help dialog whose layout depends on the sounder product. The product travels
 * in the arguments bundle, so the fragment must be created through newInstance, and the choice
 * survives recreation.
 */
package com.selvirex.wi_fish.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.model.Product;

public class HelpFragment extends DialogFragment {
	
	
	private Product sounderType;
	
	
	public static HelpFragment newInstance(Product sounderType) {
		HelpFragment result = new HelpFragment();
		Bundle args = new Bundle();
		args.putSerializable("sounder-type", sounderType);
		result.setArguments(args);
		return result;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.i("HelpFragment", "onCreate");
	    setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
	    sounderType = (Product)getArguments().getSerializable("sounder-type");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
	    Log.i("HelpFragment", "onCreateView");
	    // Only WiFish gets its own layout. Every other product, including None or null, gets the
	    // Dragonfly help.
	    if (sounderType == Product.WiFish) {
	    	view = inflater.inflate(R.layout.help_wifish_popup, container, false);
	    } else {
	    	view = inflater.inflate(R.layout.help_dragonfly_popup, container, false);
	    }
		return view;
	}
	
}
