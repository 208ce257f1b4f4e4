package com.selvirex.wi_fish.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.service.SounderControl;

public class TransducerDepthFragment extends DialogFragment implements AdapterView.OnItemSelectedListener 
{
	private static final Integer[] footOptions = {0,1,2,3,4,5,6,7,8,9};
	private static final Integer[] inchOptions = {0,1,2,3,4,5,6,7,8,9,10,11};
	/**
	 * Each list position stands for tenths of the unit: updateDisplay picks the index as depth in
	 * tenths, and onPause multiplies the index back by 0.1 of the unit.
	 */
	private static final Float[] meterOptions = {0x0.000p0f,0x0.199999999999998p0f,0x0.333333333333334p0f,0x0.4CCCCCCCCCCCCP0f,0x0.666666666666666p0f,0x0.8000000000000p0f,0x0.999999999999998p0f,0x0.B333333333334P0f,0x0.CCCCCCCCCCCCCP0f,0x0.E6666666666666P0f,0X1.000p0f,0X1.199999999999998P0f,0X1.333333333333334P0f,0X1.4CCCCCCCCCCCDP0f,0X1.666666666666664P0f,0X1.8000000000000p0f,0X1.999999999999999p0f,0X1.B333333333333P0f,0X1.CCCCCCCCCCCCDP0f,0X1.E666666666668P0f,0X2.000p0f,0X2.19999999999999Ap0f,0X2.33333333333333Ap0f,0X2.4CCCCCCCCCCCDp0f,0X2.666666666666666P0f,0X2.80000000000000p0f,0X2.999999999999999P0f,0X2.B333333333332P0f,0X2.CCCCCCCCCCCCEp0f,0X2.E666666666668P0f,0X3.000p0f};
	private static final Float[] fathomOptions  = {0x0.000p0f,0x0.199999999999998p0f,0x0.333333333333334p0f,0x0.4CCCCCCCCCCCCP0f,0x0.666666666666666p0f,0x0.8000000000000p0f,0x0.999999999999998p0f,0x0.B333333333334P0f,0x0.CCCCCCCCCCCCCP0f,0x0.E6666666666666P0f,0X1.000p0f,0X1.199999999999998P0f,0X1.333333333333334P0f,0X1.4CCCCCCCCCCCDP0f,0X1.666666666666664P0f,0X1.8000000000000p0f,0X1.999999999999999p0f};
	
	private Spinner firstSpinner;
	private Spinner secondSpinner;
	private TextView firstUnitLabel;
	private TextView secondUnitLabel;
	private RadioGroup directionGroup;
	
	private MainSettingsFragment mainSettings;
	private SounderControl sonarSettings;
	
	public static TransducerDepthFragment newInstance()
	{
		return new TransducerDepthFragment();
	}
	
	/**
	 * Reads the unit code: 0 feet/inches, 1 meters, 2 fathoms. Without an activity it returns 0,
	 * so feet are shown. The key "dpeth_units" must match the one the preference is written under.
	 */
	private byte getDepthUnits()
	{
		byte result = 0;
		Activity activity = getActivity();
		if(getActivity() != null)
		{
			result = (byte) activity.getPreferences(Context.MODE_PRIVATE).getInt("dpeth_units", 0);
		}
		return result;
	}
	
	public void setSources(MainSettingsFragment mainSettings, SounderControl sonarSettings)
	{
		this.mainSettings = mainSettings;
		this.sonarSettings = sonarSettings;
	}
	
	/**
	 * Depth is in centimeters, and its sign gives the direction: negative means above. This does
	 * nothing until setSources supplies a SounderControl, and it needs the views bound in
	 * onActivityCreated.
	 */
	public void updateDisplay()
	{
		if(sonarSettings != null)
		{
			int depth = sonarSettings.getPingInfo().getRange();
			
			int abs = (int) ((depth > 0) ? depth : -depth);
			
			byte depthUnits = getDepthUnits();
			int unitLabel;
			if(depthUnits == 0)
			{
				secondSpinner.setVisibility(View.VISIBLE);
				secondUnitLabel.setVisibility(View.VISIBLE);
				
				firstSpinner.setAdapter(new ArrayAdapter<Integer>(getActivity(), R.layout.depth_item, R.id.value, footOptions));
				// Clearing the tag lets the next selection callback mark this spinner "ready"
				// again.
				firstSpinner.setTag(null);
				
				// Example: 100 cm gives 39.37 in, so 3 ft plus round(3.37) = 3 in.
				float inches = abs/2.54f;
				
				int feet = (int) (inches / 12f);
				if(feet > footOptions.length-1)
					feet = footOptions.length-1;
				
				secondSpinner.setAdapter(new ArrayAdapter<Integer>(getActivity(), R.layout.depth_item, R.id.value, inchOptions));
				secondSpinner.setTag(null);
				
				// Rounding can reach 12, for example 60 cm gives 23.62 in, which is 1 ft and 11.62
				// in. That 12 carries into the next foot: 2 ft 0 in.
				int remainder = Math.round(inches - feet * 12);
				if(remainder >= inchOptions.length)
				{
					remainder -= inchOptions.length;
					feet++;
				}
				
				firstSpinner.setSelection(feet);
				secondSpinner.setSelection(remainder);
				
				unitLabel = R.string.unit_foot;
			}
			else if(depthUnits == 1)
			{
				secondSpinner.setVisibility(View.GONE);
				secondUnitLabel.setVisibility(View.GONE);
				
				firstSpinner.setAdapter(new ArrayAdapter<Float>(getActivity(), R.layout.depth_item, R.id.value, meterOptions));
				firstSpinner.setTag(null);
				
				firstSpinner.setSelection(abs/10);
	
				unitLabel = R.string.unit_meter;
			}
			else if(depthUnits == 2)
			{
				secondSpinner.setVisibility(View.GONE);
				secondUnitLabel.setVisibility(View.GONE);
				
				firstSpinner.setAdapter(new ArrayAdapter<Float>(getActivity(), R.layout.depth_item, R.id.value, fathomOptions));
				firstSpinner.setTag(null);
				
				// Example: 91 cm / 182.88 * 10 = 4.98, which rounds to index 5, or 0.5 fm.
				firstSpinner.setSelection(Math.round(abs / 182.88f * 10f));
				
				unitLabel = R.string.unit_fathom;
			}
			else
			{
				// An unknown unit code leaves the spinners as they are and only shows the foot
				// label.
				unitLabel = R.string.unit_foot;
			}
			
			firstUnitLabel.setText(unitLabel);
			secondUnitLabel.setText(R.string.unit_inch);
			
			// A zero depth counts as below.
			directionGroup.check((depth < 0) ? R.id.radio_above : R.id.radio_below);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Log.i("MainSettingsFragment", "onActivityCreated");
		
		View fragmentView = getView();
		if(fragmentView != null)
		{
			firstSpinner = (Spinner) fragmentView.findViewById(R.id.spinner_transducer_depth_a);
			firstSpinner.setOnItemSelectedListener(this);
			secondSpinner = (Spinner) fragmentView.findViewById(R.id.spinner_transducer_depth_b);
			secondSpinner.setOnItemSelectedListener(this);
			
			firstUnitLabel = (TextView) fragmentView.findViewById(R.id.text_depth_unit_a);
			secondUnitLabel = (TextView) fragmentView.findViewById(R.id.text_depth_unit_b);
			
			directionGroup = (RadioGroup) fragmentView.findViewById(R.id.radio_group);
			
			updateDisplay();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.i("MainSettingsFragment", "onCreate");
		
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("MainSettingsFragment", "onCreateView");
		
		return inflater.inflate(R.layout.transducer_popup, container, false);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		if(parent.getTag() == null)
		{
			parent.setTag("ready");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}
	
	
	/**
	 * Writes the chosen offset back in centimeters. setSources must have been called first,
	 * because mainSettings and sonarSettings are used without a null check.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		Log.i("MainSettingsFragment", "onPause");
		
		sonarSettings.getPingInfo();
		
		
		byte depthUnits = getDepthUnits();
		
		int offset = 0;
		if(depthUnits == 0)
		{
			float inches = 0;
			// Sums centimeters, despite the variable name. Example: 3 ft 3 in is 91.44 + 7.62 =
			// 99.06, truncated to 99, so a round trip can lose up to 1 cm.
			inches += secondSpinner.getSelectedItemPosition() * 2.54f;
			inches += firstSpinner.getSelectedItemPosition() * 30.48f;
			offset = (int) inches;
		}
		else if(depthUnits == 1)
		{
			offset = firstSpinner.getSelectedItemPosition() * 10;
		}
		else // fm
		{
			float fm = firstSpinner.getSelectedItemPosition();
			
			// Example: index 5 gives 0.5 * 182.88 = 91.44, truncated to 91 cm.
			offset = (int) (fm * 0.1f * 182.88f);
			
		}
		
		if(directionGroup.getCheckedRadioButtonId() == R.id.radio_above)
		{
			// "Above" is stored as a negative offset, which matches the sign test in
			// updateDisplay.
			offset = -offset;
		}
		
		mainSettings.setDepthOffset(offset, true);
	}
}
