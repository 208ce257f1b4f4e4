/*
 * Warns of low voltage on a named unit in an unframed dialog that its OK button closes. The unit
 * name is set through setUnitName before the dialog is shown. It is written to the saved state and
 * read back in onCreate, so the title and message keep it after recreation.
 */
package com.selvirex.wi_fish.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selvirex.wi_fish.R;

public class LowVoltageFragment extends DialogFragment implements View.OnClickListener {
	
	
	private String unitName;
	
	
	public static LowVoltageFragment newInstance() {
		return new LowVoltageFragment();
	}
	
	
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.low_volt_ok) {
			dismiss();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.i("LowVoltageFragment", "onCreate");
	    setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
	    // Only a recreated fragment has saved state; a new one keeps the name given by
	    // setUnitName.
	    if (savedInstanceState != null) {
	    	unitName = savedInstanceState.getString("unit_name");
	    }
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.i("LowVoltageFragment", "onCreateView");
		View view = inflater.inflate(R.layout.low_volt_popup, container, false);
		
		TextView title = (TextView)view.findViewById(R.id.low_volt_title);
		TextView message = (TextView)view.findViewById(R.id.low_volt_message);
		// The name fills the placeholder in both strings; if it was never set, the format prints
		// "null".
		title.setText(getResources().getString(R.string.low_volt_title, unitName));
		message.setText(getResources().getString(R.string.low_volt_message, unitName));
		
        Button okButton = (Button)view.findViewById(R.id.low_volt_ok);
        okButton.setOnClickListener(this);
 
		return view;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("unit_name", unitName);
	}

}
