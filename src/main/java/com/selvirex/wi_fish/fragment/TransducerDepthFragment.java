/*
 * Dialog for the transducer depth offset, which the sonar service holds in centimeters, shown in
 * the unit saved as a preference: feet plus inches on two spinners, or meters or fathoms on one.
 * setSources must supply the settings fragment and the service before the dialog shows.
 * onActivityCreated then finds the views, and updateDisplay turns the stored offset into spinner
 * positions and an above/below choice. onPause converts the positions back to centimeters,
 * negative for above, and passes the result to MainSettingsFragment.setDepthOffset.
 */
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
	/**
	 * A spinner position equals the option's index, so position times the step (1 ft, 1 in) gives
	 * the value.
	 */
	private static final Integer[] footOptions = {0,1,2,3,4,5,6,7,8,9};
	private static final Integer[] inchOptions = {0,1,2,3,4,5,6,7,8,9,10,11};
	/**
	 * Meters run 0.0 to 3.0 in 0.1 steps (31 entries), so position n means n×10 cm; fathoms run
	 * 0.0 to 1.6 in 0.1 steps.
	 */
	private static final Float[] meterOptions = {0.0f,0.1f,0.2f,0.3f,0.4f,0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.4f,1.5f,1.6f,1.7f,1.8f,1.9f,2.0f,2.1f,2.2f,2.3f,2.4f,2.5f,2.6f,2.7f,2.8f,2.9f,3.0f};
	private static final Float[] fathomOptions  = {0.0f,0.1f,0.2f,0.3f,0.4f,0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.4f,1.5f,1.6f};
	
	private Spinner firstSpinner;
	private Spinner secondSpinner;
	private TextView firstUnitLabel;
	private TextView secondUnitLabel;
	private RadioGroup directionGroup;
	
	private MainSettingsFragment mainSettings;
	private SounderControl sonarService;
	
	public static TransducerDepthFragment newInstance()
	{
		return new TransducerDepthFragment();
	}
	
	/**
	 * Returns 0 for feet, 1 for meters or 2 for fathoms, matching the branches below, and 0 when
	 * the fragment has no activity.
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
	
	public void setSources(MainSettingsFragment mainSettings, SounderControl sonarService)
	{
		this.mainSettings = mainSettings;
		this.sonarService = sonarService;
	}
	
	/**
	 * Does nothing until setSources has supplied a service, and it relies on the views found in
	 * onActivityCreated. Each branch installs a fresh adapter and clears the spinner tag, so
	 * onItemSelected can tag it again.
	 */
	public void updateDisplay()
	{
		if(sonarService != null)
		{
			int depth = sonarService.getSystemSettings().getTransducerOffset();
			
			// Only the magnitude goes to the spinners; the sign is shown by the radio group at the
			// end.
			int abs = (depth > 0) ? depth : -depth;
			
			byte depthUnits = getDepthUnits();
			int unitLabel;
			if(depthUnits == 0)
			{
				secondSpinner.setVisibility(View.VISIBLE);
				secondUnitLabel.setVisibility(View.VISIBLE);
				
				firstSpinner.setAdapter(new ArrayAdapter<Integer>(getActivity(), R.layout.depth_item, R.id.value, footOptions));
				firstSpinner.setTag(null);
				
				// Centimeters to inches. Example: 99 cm is 38.98 in, which gives 3 ft and a
				// remainder of round(2.98) = 3, so 3 ft 3 in.
				float inches = abs/2.54f;
				
				int feet = (int) (inches / 12f);
				// Caps feet at 9, the last foot option.
				if(feet > footOptions.length-1)
					feet = footOptions.length-1;
				
				secondSpinner.setAdapter(new ArrayAdapter<Integer>(getActivity(), R.layout.depth_item, R.id.value, inchOptions));
				secondSpinner.setTag(null);
				
				int remainder = Math.round(inches - feet * 12);
				// Rounding can reach 12 inches. Example: 30 cm is 11.81 in, so 0 ft with a
				// remainder of 12, which carries to 1 ft 0 in.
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
				
				// Integer division truncates to 10 cm steps: 125 cm selects index 12, which is 1.2
				// m.
				firstSpinner.setSelection(abs/10);
	
				unitLabel = R.string.unit_meter;
			}
			else if(depthUnits == 2)
			{
				secondSpinner.setVisibility(View.GONE);
				secondUnitLabel.setVisibility(View.GONE);
				
				firstSpinner.setAdapter(new ArrayAdapter<Float>(getActivity(), R.layout.depth_item, R.id.value, fathomOptions));
				firstSpinner.setTag(null);
				
				// At 182.88 cm per fathom, the value is rounded to tenths: 99 cm gives 5.41, so
				// index 5, which is 0.5 fm.
				firstSpinner.setSelection(Math.round(abs / 182.88f * 10f));
				
				unitLabel = R.string.unit_fathom;
			}
			else
			{
				// An unknown unit code leaves the spinners as they were and only labels them in
				// feet.
				unitLabel = R.string.unit_foot;
			}
			
			firstUnitLabel.setText(unitLabel);
			secondUnitLabel.setText(R.string.unit_inch);
			
			// A zero or positive offset shows as below; only a negative one shows as above.
			directionGroup.check((depth < 0) ? R.id.radio_above : R.id.radio_below);
		}
	}
	
	/**
	 * The views exist only after onCreateView, so the lookups and the first updateDisplay happen
	 * here; with no view, nothing is wired.
	 */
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
		
		// Frameless dialog in the CustomDialog style; DialogFragment needs setStyle before its
		// dialog is created.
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
		// Tags the spinner on its first selection callback after updateDisplay cleared the tag;
		// later callbacks leave the tag alone.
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
	 * because mainSettings and sonarService are used without a null check.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		Log.i("MainSettingsFragment", "onPause");
		
		sonarService.getSystemSettings();
		
		
		// The unit code is read again, so the conversion matches the unit the spinners were filled
		// in.
		byte depthUnits = getDepthUnits();
		
		int offset = 0;
		if(depthUnits == 0)
		{
			float centimeters = 0;
			// Sums centimeters. Example: 3 ft 3 in is 91.44 + 7.62 = 99.06, truncated to 99, so a
			// round trip can lose up to 1 cm.
			centimeters += secondSpinner.getSelectedItemPosition() * 2.54f;
			centimeters += firstSpinner.getSelectedItemPosition() * 30.48f;
			offset = (int) centimeters;
		}
		else if(depthUnits == 1)
		{
			// Position n is n tenths of a meter, so index 12 stores 120 cm.
			offset = firstSpinner.getSelectedItemPosition() * 10;
		}
		else // fm
		{
			// Any code other than 0 or 1 ends up here and is read as fathoms. Example: index 5 is
			// 0.5 fm, 91.44, truncated to 91 cm.
			float fm = firstSpinner.getSelectedItemPosition();
			
			offset = (int) (fm * 0.1f * 182.88f);
			
		}
		
		// Above is stored as a negative offset, the same sign rule updateDisplay reads.
		if(directionGroup.getCheckedRadioButtonId() == R.id.radio_above)
		{
			offset = -offset;
		}
		
		mainSettings.setDepthOffset(offset, true);
	}
}
