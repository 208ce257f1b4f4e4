/*
 * Lets the user edit the sounder's transducer depth offset, depth and temperature units and
 * simulator mode in an unframed dialog. The views are filled from the service's SystemSettings and
 * the stored unit preference. User changes are written back to those settings, sent to the sounder
 * and reported to the host through the handler as messages 102, 107, 110 and 111. The host must
 * supply the handler, the service, the temperature unit and the simulator flag before the user
 * acts; only the simulator flag is kept across recreation. Each spinner gets a tag when touched,
 * so that only user selections send messages.
 */
package com.selvirex.wi_fish.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.model.Product;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.service.SounderControl;

public class MainSettingsFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemSelectedListener {
	
	
	/**
	 * Must be set before any user change, since every change posts a message to it.
	 */
	private Handler handler;
	
	
	private SounderControl sonarService;
	
	
	private TextView depthValueView;
	
	
	private Spinner depthUnitSpinner;
	
	
	private Spinner tempUnitSpinner;
	
	
	private TableRow simRow;
	
	
	private Switch simSwitch;
	
	
	/**
	 * True when the second temperature entry is selected. Both the spinner and setCelsius change
	 * it, but it is not saved with the instance state.
	 */
	private boolean celsius;
	
	
	/**
	 * Controls whether the simulator row is visible. It is saved in onSaveInstanceState and
	 * restored in onActivityCreated.
	 */
	private boolean simulatorShown;
	

	public static MainSettingsFragment newInstance() {
		return new MainSettingsFragment();
	}
	
	
	// units: 0 = feet and inches, 1 = meters, anything else = fathoms
	private String formatDepth(int depth, byte units) {
		String label;
		Resources r = getResources();
		if (units == 0) {
			String ft = r.getString(R.string.unit_foot);
			String in = r.getString(R.string.unit_inch);
			int factor = 1;
			// The sign comes off first so that truncating the feet and rounding the inches work on
			// the magnitude. It is then put back on the feet only.
			if (depth < 0) {
				depth = -depth;
				factor = -1;
			}
			// The depth is in centimetres, so dividing by 2.54 gives inches. For 100 that is 39.37
			// inches: 3 feet and a rounded 3 inches.
			float tmpDepth = depth / 2.54f;
			int foot = (int)(tmpDepth / 12);
			int inch = Math.round(tmpDepth - (12 * foot));
			// Rounding can reach 12. For 60 cm, 23.62 inches gives 1 foot and 12 inches, which the
			// carry turns into 2 feet 0 inches.
			if (inch >= 12) {
				foot++;
				inch = inch - 12;
			}
			label = String.format("%d %s %d %s", (factor * foot), ft, inch, in);
		} else if (units == 1) {
			String m = r.getString(R.string.unit_meter);
			float meters = depth / 100.0f;
			// One decimal in the default locale, so 150 cm shows 1.5 m. Fathoms divide by 182.88
			// cm, so 365 shows 2.0.
			label = String.format("%1.1f", meters) + " " + m;
		} else {
			String fm = r.getString(R.string.unit_fathom);
			float fathom = depth / 182.88f;
			label = String.format("%1.1f", fathom) + " " + fm;
		}
		return label;
	}
	
	
	private byte getDepthUnits() {
		// Feet (value 0) is used when no preference is stored or the fragment has no activity.
		byte result = 0;
		Activity activity = getActivity();
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			int value = prefs.getInt("dpeth_units", 0);
			result = (byte)value;
		}
		return result;
	}
	
	
	private void refreshViews() {
		// Shows nothing until a service is set. Once one is set, the views must already have been
		// looked up in onActivityCreated.
		if (sonarService != null) {
			SystemSettings info = sonarService.getSystemSettings();
			byte depthUnit = getDepthUnits();
			int r = info.getTransducerOffset();
			depthValueView.setText(formatDepth(r, depthUnit));
			// Any stored unit other than 1 or 2 selects the first spinner entry.
			int unit = 0;
			if (depthUnit == 1) {
				unit = 1;
			} else if (depthUnit == 2) {
				unit = 2;
			}
			// The tags are cleared so these selections send no messages, as before the first touch.
			depthUnitSpinner.setTag(null);
			depthUnitSpinner.setSelection(unit);
			tempUnitSpinner.setTag(null);
			tempUnitSpinner.setSelection((celsius) ? 1 : 0);
			simRow.setVisibility((simulatorShown) ? View.VISIBLE : View.GONE);
			// unit setting 2 means the simulator is active
			simSwitch.setChecked((info.getMode() == 2));
		}
	}
	
	
	private void showTransducerDepthDialog() {
		TransducerDepthFragment dialog = TransducerDepthFragment.newInstance();
		dialog.setSources(this, sonarService);
		dialog.show(getFragmentManager(), "trans_depth");
	}
	
	
	/**
	 * Limits the offset to ±300 cm, so 450 becomes 300. With apply false only the display and the
	 * stored value change; with apply true the settings go to the sounder and message 102 is sent.
	 */
	public void setDepthOffset(int offset, boolean apply) {
		// Needs a service. The label is redrawn in the current depth unit, so a clamped 300 shown
		// in meters reads 3.0 m.
		SystemSettings info = sonarService.getSystemSettings();
		if (offset > 300) {
			offset = 300;
		} else if (offset < -300) {
			offset = -300;
		}
		
		depthValueView.setText(formatDepth(offset, getDepthUnits()));
		info.setTransducerOffset(offset);
		
		if (apply) {
			sonarService.sendSystemSettings();
			// transmit the transducer depth offset
			handler.sendMessage(handler.obtainMessage(102));
		}
	}
	
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	
	public void setSonarService(SounderControl sonarService) {
		this.sonarService = sonarService;
	}
	
	
	public void setCelsius(boolean celsius) {
		this.celsius = celsius;
	}
	
	
	public void setSimulatorShown(boolean simulatorShown) {
		this.simulatorShown = simulatorShown;
	}
	
	
	/**
	 * The host calls this when new settings arrive. The redraw clears the spinner tags again, so
	 * it sends no messages.
	 */
	public void onSystemSettingsUpdated() {
		Log.w("MainSettingsFragment", "System settings updated");
		refreshViews();
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    Log.i("MainSettingsFragment", "onActivityCreated");
	    
	    View view = getView();
		if (view != null) {
			depthValueView = (TextView)view.findViewById(R.id.transducer_depth_value);
			depthValueView.setOnClickListener(this);
			
			String[] depthUnitNames = getResources().getStringArray(R.array.depth_unit_names);
			depthUnitSpinner = (Spinner)view.findViewById(R.id.spinner_depth_unit);
			// Starts untagged so that the selection the spinner reports after its adapter is set
			// sends nothing.
			depthUnitSpinner.setTag(null);
	    	ArrayAdapter<String> depthUnitAdapter = new ArrayAdapter<String>(getActivity(), 
	    		R.layout.dropdown_item, R.id.value, depthUnitNames);
	    	depthUnitSpinner.setAdapter(depthUnitAdapter);
	    	depthUnitSpinner.setOnItemSelectedListener(this);
	    	depthUnitSpinner.setOnTouchListener(this);
	    	
	    	String[] tempUnitNames = getResources().getStringArray(R.array.temp_unit_names);
			tempUnitSpinner = (Spinner)view.findViewById(R.id.spinner_temp_unit);
			tempUnitSpinner.setTag(null);
	    	ArrayAdapter<String> tempUnitAdapter = new ArrayAdapter<String>(getActivity(), 
	    		R.layout.dropdown_item, R.id.value, tempUnitNames);
	    	tempUnitSpinner.setAdapter(tempUnitAdapter);
	    	tempUnitSpinner.setOnItemSelectedListener(this);
	    	tempUnitSpinner.setOnTouchListener(this);

	    	// The saved flag is read before refreshViews uses it to show or hide the row.
	    	if (savedInstanceState != null) {
				simulatorShown = savedInstanceState.getBoolean("simulator_shown");
			}
	    	
			simRow = (TableRow)view.findViewById(R.id.sim_row);
			simSwitch = (Switch)view.findViewById(R.id.switch_sim);
			simSwitch.setOnClickListener(this);
	    	
	    	// Runs last because it uses every view looked up above.
	    	refreshViews(); 
		}
		
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.transducer_depth_value) {
			showTransducerDepthDialog();
		} else if (v.getId() == R.id.switch_sim) {
			// Needs a service and a handler. The switch has already toggled by the time its click
			// listener runs, so isChecked gives the new state.
			SystemSettings info = sonarService.getSystemSettings();
			boolean isChecked = ((Switch)v).isChecked();
			Log.w("MainSettingsFragment", "SIMULATOR = " + isChecked);
			// The value 2 turns the simulator on and 0 turns it off. The settings go to the sounder
			// before message 107 is sent.
			info.setMode((isChecked) ? (byte) 2 : (byte) 0);
			sonarService.sendSystemSettings();
			// transmit the simulator change
			Message msg = handler.obtainMessage(107);
			handler.sendMessage(msg);
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.i("MainSettingsFragment", "onCreate");
	    setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.i("MainSettingsFragment", "onCreateView");
		return inflater.inflate(R.layout.main_settings_popup, container, false);
	}
	
	
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// A null tag means the selection came from code, not a touch. Once set, the tag stays
		// until refreshViews clears it.
		if (parent.getTag() != null) {
			if (parent.getId() == R.id.spinner_depth_unit) {
				byte units = 0;
				if (position == 1) {
					units = 1;
				} else if (position == 2) {
					units = 2;
				}
				// transmit the new depth units
				Message msg = handler.obtainMessage(110, units);
				// The units go in the message's obj as a boxed Byte; the Celsius flag below goes
				// as a boxed Boolean.
				handler.sendMessage(msg);
				// Only a WiFish is sent the settings when the depth units change.
				if (sonarService.getDeviceInfo().getSounderType() == Product.WiFish) {
					sonarService.sendSystemSettings();
				}
			} else if (parent.getId() == R.id.spinner_temp_unit) {
				// Position 1 means Celsius; any other position does not.
				celsius = (position == 1);
				// transmit the new temperature units
				Message msg = handler.obtainMessage(111, celsius);
				handler.sendMessage(msg);
			}
		}
	}


	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the simulator flag is saved; the host supplies the other inputs again.
		savedInstanceState.putBoolean("simulator_shown", simulatorShown);
		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((v.getId() == R.id.spinner_depth_unit) || (v.getId() == R.id.spinner_temp_unit)) {
			((Spinner)v).setTag("touched");
		}
		// Returning false lets the spinner still handle the touch and open its list.
		return false;
	}
	
}
