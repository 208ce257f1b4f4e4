/*
 * Dialog with three tabbed panels (sensitivity, range, options) that shows and edits the ping
 * parameters a SounderControl holds for two ping configuration indices. newInstance packs the
 * arguments, onCreate reads them and orders the indices, and onActivityCreated looks up and wires
 * every widget; setSounder must be called before parameters can be shown or changed, because those
 * paths return early while sounder is null. scheduleRefresh posts a task carrying three flags to
 * the view's queue, and the update methods copy stored values into widgets without echoing them
 * back. User edits travel the other way: listeners write PingParameterStore values and call
 * sendPingParams, while palette, depth lines and ascope choices go to the host SonarTraceActivity.
 */
package com.selvirex.wi_fish.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.service.SounderControl;
import com.selvirex.wi_fish.view.ScaleAdapter;

import java.util.concurrent.atomic.AtomicInteger;

public class SonarSettingsFragment extends DialogFragment implements AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener
{
	private final static String					TAG								= "SonarSettingsFragment";
	
	private CheckBox							rangeAutoCheckBox;
	private CheckBox							gainAutoCheckBox;
	private CheckBox							contrastAutoCheckBox;
	private CheckBox							noiseFilterAutoCheckBox;
	private Switch								linesSwitch;
	private Switch								ascopeSwitch;
	private Spinner								shallowSpinner;
	private Spinner								deepSpinner;
	private TextView							shallowUnitText;
	private TextView							deepUnitText;
	private Spinner								paletteSpinner;
	private SeekBar								gainSeekBar;
	private SeekBar								contrastSeekBar;
	private SeekBar								noiseFilterSeekBar;
	/**
	 * Selected palette id taken from ValueLabel.value (0 to 3 in the first group, 4 to 8 in the
	 * second), not a spinner position.
	 */
	private int									palette;
	/** Anchor view id passed in the arguments. */
	int											anchorId;
	/** Range values in the current display unit. */
	private int[]								unitValues;
	/** Range values converted to centimetres. */
	private int[]								scaledValues;
	// variables for checking of controls need to be updated or not
	private int									lastUnit;
	/**
	 * Start and end depth last shown, in the units the log reports as cm; compared with fresh
	 * values to decide whether the range spinners must be rebuilt.
	 */
	private int									lastShift;
	private int									lastDepth;
	/**
	 * Noise filter mode last applied to the auto checkbox, so the checkbox is reset only when the
	 * stored mode itself changes.
	 */
	private int									lastNoiseFilter;
	/** Currently shown sub-panel. */
	private int									tab;
	/** Sonar instance to control. */
	private SounderControl						sounder;
	/**
	 * Palettes offered when traceViewType is 1; array position equals spinner position and value
	 * is the palette id.
	 */
	private final static ValueLabel[]			coopPalettes					=
																						{
			new ValueLabel(0, R.string.palette_cooper),
			new ValueLabel(1, R.string.palette_inverse_cooper),
			new ValueLabel(2, R.string.palette_slate_gray),
			new ValueLabel(3, R.string.palette_inverse_slate_gray) };
	
	/**
	 * Palettes offered when traceViewType is 0, with ids 4 to 8.
	 */
	private final static ValueLabel[]			bluePalettes					=
																						{
			new ValueLabel(4, R.string.palette_blue),
			new ValueLabel(5, R.string.palette_black),
			new ValueLabel(6, R.string.palette_white),
			new ValueLabel(7, R.string.palette_sunburst),
			new ValueLabel(8, R.string.palette_nightvision) };
	/**
	 * Receives the trace view type when the dialog is dismissed; onAttach replaces it with the
	 * host activity and onDetach with a DefaultSettingsListener.
	 */
	private OnValueChangedListener				callback						= new SettingsValueListener(this);
	private boolean								showDepthLines, showAscopeLines;
	/**
	 * Both indices are -1 until setPingIndices maps the arguments; sensitivity edits apply to the
	 * primary index only, range edits to both.
	 */
	private AtomicInteger						primaryPingIndex				= new AtomicInteger(-1);
	private AtomicInteger						secondaryPingIndex				= new AtomicInteger(-1);
	private ValueLabelAdapter					paletteAdapter;
	/**
	 * Set from the arguments in onCreate; values 1 and 0 pick the palette group, the ascope row
	 * visibility and the index order, and any other value leaves the indices untouched.
	 */
	private int									traceViewType					= -1;
	
	/**
	 * Creates settings fragment with given arguments.
	 */
	public static SonarSettingsFragment newInstance(int anchorId, int traceType, int primaryPingIndex,
			int secondaryPingIndex)
	{
		// Values travel in the arguments bundle so they survive fragment re-creation; onCreate
		// reads them back with the same keys.
		SonarSettingsFragment fragment = new SonarSettingsFragment();
		Bundle args = new Bundle();
		args.putInt("anchorID", anchorId);
		args.putInt("trace_view_type", traceType);
		args.putInt("downvision_ping_config_index", primaryPingIndex);
		args.putInt("sonar_ping_config_index", secondaryPingIndex);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Copies gain, contrast and noise filter values of the primary ping index into the sensitivity
	 * panel, returning early without a sounder or before the view exists.
	 */
	final void updateSensitivityControls()
	{
		if (sounder == null)
		{
			Log.e(TAG, "Sounder is not set");
			return;
		}
		PingParameterStore params = sounder.getPingParameters();
		int pingIndex = primaryPingIndex.get();
		if (getView() == null)
		{
			return;
		}
		// update gain auto
		boolean gainAutoEnabled = params.isGainAuto(pingIndex);
		if (gainAutoEnabled != gainAutoCheckBox.isChecked())
		{
			// The listener is detached while the box is set, so onCheckedChanged does not write
			// the same value back and resend ping parameters.
			gainAutoCheckBox.setOnCheckedChangeListener(null);
			gainAutoCheckBox.setChecked(gainAutoEnabled);
			gainAutoCheckBox.setOnCheckedChangeListener(this);
		}
		// Dims the slider to 40% opacity while automatic gain is on; the slider itself stays
		// enabled.
		gainSeekBar.setAlpha(gainAutoEnabled ? 0.4f : 1f);
		int gain = params.getGainLevel(pingIndex);
		if (gain != gainSeekBar.getProgress())
		{
			// Programmatic setProgress reports fromUser as false, so onProgressChanged ignores it
			// and nothing is sent.
			gainSeekBar.setProgress(gain);
		}
		// update contrast
		boolean contrastAutoEnabled = params.isContrastAuto(pingIndex);
		if (contrastAutoEnabled != contrastAutoCheckBox.isChecked())
		{
			contrastAutoCheckBox.setOnCheckedChangeListener(null);
			contrastAutoCheckBox.setChecked(contrastAutoEnabled);
			contrastAutoCheckBox.setOnCheckedChangeListener(this);
		}
		contrastSeekBar.setAlpha(contrastAutoEnabled ? 0.4f : 1f);
		int contrast = params.getContrast(pingIndex);
		if (contrast != contrastSeekBar.getProgress())
		{
			contrastSeekBar.setProgress(contrast);
		}
		// update noise filter
		int noiseFilter = params.getNoiseFilterMode(pingIndex);
		// Any mode above 0 counts as automatic for the checkbox.
		if (noiseFilter != lastNoiseFilter)
		{
			lastNoiseFilter = noiseFilter;
			noiseFilterAutoCheckBox.setOnCheckedChangeListener(null);
			noiseFilterAutoCheckBox.setChecked(noiseFilter > 0);
			noiseFilterAutoCheckBox.setOnCheckedChangeListener(this);
		}
		noiseFilterSeekBar.setAlpha(noiseFilter > 0 ? 0.4f : 1.0f);
		int noiseFilterLevel = params.getNoiseFilterLevel(pingIndex);
		if (noiseFilterLevel != noiseFilterSeekBar.getProgress())
		{
			noiseFilterSeekBar.setProgress(noiseFilterLevel);
		}
	}
	
	/**
	 * Syncs the range auto box and the shallow and deep spinners with the primary ping's start and
	 * end depth, rebuilding the spinner adapters only when the unit, start or end has changed
	 * since the last call.
	 */
	final void updateRangeControls()
	{
		if (sounder == null)
		{
			Log.e(TAG, "Sounder is not set");
			return;
		}
		PingParameterStore params = sounder.getPingParameters();
		int pingIndex = primaryPingIndex.get();
		View view = getView();
		if (view == null)
		{
			return;
		}
		// update range auto
		boolean autoRange = params.isRangeAuto(pingIndex);
		if (autoRange != rangeAutoCheckBox.isChecked())
		{
			rangeAutoCheckBox.setOnCheckedChangeListener(null);
			rangeAutoCheckBox.setChecked(autoRange);
			rangeAutoCheckBox.setOnCheckedChangeListener(this);
		}
		sounder.getSystemSettings();
		byte unit = readDepthUnits();
		int shift = params.getStartDepth(pingIndex);
		int depth = params.getEndDepth(pingIndex);
		int unitNameResourceId = R.string.unit_meter;
		// lastUnit starts at -1 from onCreate, so the first call always counts as a unit change
		// and builds the value tables.
		final boolean unitChanged = (unit != lastUnit);
		if (unitChanged)
		{
			// Unit codes are 0 foot, 1 meter and 2 fathom; any other code picks the meter label
			// here but is rejected below.
			switch (unit)
			{
			case 1:
			default:
				unitNameResourceId = R.string.unit_meter;
				break;
			case 0:
				unitNameResourceId = R.string.unit_foot;
				break;
			case 2:
				unitNameResourceId = R.string.unit_fathom;
				break;
			}
			Resources resources = view.getResources();
			Log.d(TAG, "Unit changed to " + resources.getString(unitNameResourceId));
		}
		// A unit change forces both spinners to be rebuilt even when the stored depths are equal,
		// because their tables and labels depend on the unit.
		final boolean shiftChanged = (shift != lastShift) || unitChanged;
		if (shiftChanged)
		{
			Log.d(TAG, "Shift changed to (cm)" + shift);
		}
		final boolean depthChanged = (depth != lastDepth) || unitChanged;
		if (depthChanged)
		{
			Log.d(TAG, "Depth changed to (cm)" + depth);
		}
		if (unitChanged)
		{
			if (unit == 0)
			{
				unitValues = SystemSettings.getFeetRanges();
			}
			else if (unit == 1)
			{
				unitValues = SystemSettings.getMeterRanges();
			}
			else if (unit == 2)
			{
				unitValues = SystemSettings.getFathomRanges();
			}
			else
			{
				Log.e(TAG, "Unknown unit code " + unit);
				// Returning before the last* fields are written leaves lastUnit unchanged, so the
				// next refresh tries again.
				return;
			}
			int length = unitValues.length;
			scaledValues = new int[length];
			// Converts each range to centimetres with truncation: 10 ft gives 304 (304.8), 5 m
			// gives 500, 2 fathoms gives 365 (365.76).
			for (int i = 0; i < length; i++)
			{
				if (unit == 1)
				{
					scaledValues[i] = unitValues[i] * 100;
				}
				else if (unit == 0)
				{
					scaledValues[i] = (int) (unitValues[i] * 30.48f);
				}
				else
				{
					scaledValues[i] = (int) (unitValues[i] * 182.88f);
				}
			}
		}
		if (unitChanged)
		{
			shallowUnitText.setText(unitNameResourceId);
			deepUnitText.setText(unitNameResourceId);
		}
		if (shiftChanged || depthChanged)
		{
			// Shallow and deep spinners get separate adapters over the same tables, differing only
			// in the last flag; each adapter derives its selected index from shift and depth.
			ScaleAdapter adapter = new ScaleAdapter(getActivity(), scaledValues, unitValues, shift, depth, false);
			shallowSpinner.setAdapter(adapter);
			ScaleAdapter deepAdapter = new ScaleAdapter(getActivity(), scaledValues, unitValues, shift, depth, true);
			deepSpinner.setAdapter(deepAdapter);
			// Clearing the tag makes onItemSelected ignore the selection events caused by the new
			// adapter and by setSelection, so a refresh does not write depths back to the sounder;
			// onTouch sets the tag again on a user touch.
			shallowSpinner.setTag(null);
			int index = adapter.getSelectedIndex();
			if (index != shallowSpinner.getSelectedItemPosition())
			{
				shallowSpinner.setSelection(index);
			}
			deepSpinner.setTag(null);
			index = deepAdapter.getSelectedIndex();
			if (index != deepSpinner.getSelectedItemPosition())
			{
				deepSpinner.setSelection(index);
			}
		}
		// Recorded only after a complete refresh, so later change checks compare against what the
		// spinners now show.
		lastUnit = unit;
		lastShift = shift;
		lastDepth = depth;
	}
	
	/**
	 * Attempts to read depth units setting from shared settings of the host activity. Returns 0 when setting value cannot
	 * be read.
	 * 
	 * @return Depth unit when attached to {@link Activity}, otherwise returns 0
	 */
	private byte readDepthUnits()
	{
		Activity activity = getActivity();
		return getActivity() != null ? (byte) activity.getPreferences(Context.MODE_PRIVATE).getInt(
				"dpeth_units", 0) : 0;
	}
	
	/**
	 * Shows the given tab and notifies the host activity.
	 */
	private void setActiveTab(int index)
	{
		// Tab 0 is sensitivity, 1 range and 2 options, matching updateTabViews; the host must be a
		// SonarTraceActivity or the cast throws.
		tab = index;
		updateTabViews();
		SonarTraceActivity activity = (SonarTraceActivity) getActivity();
		if (activity != null)
		{
			activity.setSonarTab(index);
		}
	}
	
	/**
	 * Pushes the stored palette and the depth-line and ascope flags into the options panel.
	 */
	final void updateOptionsControls()
	{
		View view = getView();
		if (view == null)
		{
			return;
		}
		int newPalette = findPaletteIndex(traceViewType, paletteSpinner.getSelectedItemPosition());
		if (palette != newPalette)
		{
			// Clearing the tag keeps the programmatic selection from being reported to the
			// activity as a user choice.
			paletteSpinner.setTag(null);
			paletteSpinner.setSelection(findPaletteIndex(traceViewType, palette));
		}
		// setChecked fires onCheckedChanged only when the state changes, and that forwards the
		// flag to the activity if a sounder is set.
		linesSwitch.setChecked(showDepthLines);
		ascopeSwitch.setChecked(showAscopeLines);
	}
	
	/**
	 * Hides or shows tab views depending on currently active tab page. Active tab is indicated by the selected state of
	 * its tab view.
	 */
	private void updateTabViews()
	{
		View view = getView();
		if (view == null)
		{
			return;
		}
		// tab indicators
		View sensitivityTabIndicatorView = view.findViewById(R.id.tab_sensitivity);
		View rangeTabIndicatorView = view.findViewById(R.id.tab_range);
		View optionsTabIndicatorView = view.findViewById(R.id.tab_options);
		// tab panels
		View sensitivityPanelView = view.findViewById(R.id.panel_sensitivity);
		View rangePanelView = view.findViewById(R.id.panel_range);
		View optionsPanelView = view.findViewById(R.id.panel_options);
		// set indicators
		sensitivityTabIndicatorView.setSelected(tab == 0);
		rangeTabIndicatorView.setSelected(tab == 1);
		optionsTabIndicatorView.setSelected(tab == 2);
		// set panel visibilities based on current tab page
		sensitivityPanelView.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
		rangePanelView.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
		optionsPanelView.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Maps a palette id to its position in the group's spinner: group 1 searches the first list,
	 * group 0 the second, and an unknown group or id gives 0. Example: group 0 with id 6 returns
	 * 2, group 1 with id 6 returns 0.
	 */
	public static int findPaletteIndex(int paletteGroupType, int paletteId)
	{
		int index = 0;
		if (1 == paletteGroupType)
		{
			for (ValueLabel vl : coopPalettes)
			{
				if (vl.value == paletteId)
				{
					return index;
				}
				index++;
			}
		}
		else if (paletteGroupType == 0)
		{
			for (ValueLabel vl : bluePalettes)
			{
				if (vl.value == paletteId)
				{
					return index;
				}
				index++;
			}
		}
		return 0;
	}
	
	public void setPalette(int palette)
	{
		this.palette = palette;
		// Stores the id and requests an options-only refresh; before the view exists only the
		// field changes.
		scheduleRefresh(false, false, true);
	}
	
	public void setSounder(SounderControl sounder)
	{
		this.sounder = sounder;
	}
	
	public void setShowDepthLines(boolean showLines)
	{
		this.showDepthLines = showLines;
		scheduleRefresh(false, false, true);
	}
	
	/**
	 * Refreshes specified controls.
	 */
	public void scheduleRefresh(boolean sensitivity, boolean range, boolean options)
	{
		// Posting to the view defers the work to the UI thread's queue, so any thread can request
		// it; with no view yet the request is dropped.
		View view = getView();
		if (view != null)
		{
			view.post(new SonarSettingsActionTask(this, sensitivity, range, options));
		}
	}
	
	/**
	 * Selects currently shown tab.
	 */
	public void selectTab(int index)
	{
		setActiveTab(index);
	}
	
	/**
	 * Sets primary and secondary ping index.
	 * 
	 * @param primaryPingIndex
	 * @param secondPingIndex
	 */
	public void setPingIndices(int primaryPingIndex, int secondPingIndex)
	{
		// Type 1 keeps the argument order and type 0 swaps it. Example: arguments (3, 5) with type
		// 0 give primary 5 and secondary 3.
		if (traceViewType == 1)
		{
			this.primaryPingIndex.set(primaryPingIndex);
			this.secondaryPingIndex.set(secondPingIndex);
		}
		else if (traceViewType == 0)
		{
			this.primaryPingIndex.set(secondPingIndex);
			this.secondaryPingIndex.set(primaryPingIndex);
		}
		else
		{
			// sonar trace activity is in unrecognized state, ignore
			return;
		}
		// Called from onCreate this posts nothing, because the view does not exist yet.
		scheduleRefresh(true, true, false);
	}
	
	public void setShowAscopeLines(boolean showLines)
	{
		this.showAscopeLines = showLines;
		scheduleRefresh(false, false, true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
		Activity activity = getActivity();
		if (activity != null)
		{
			// Line and ascope flags start from the host's saved preferences and default to off.
			SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
			showDepthLines = preferences.getBoolean("depth_lines", false);
			showAscopeLines = preferences.getBoolean("ascope_lines", false);
		}
		View view = getView();
		if (view != null)
		{
			// Every seek bar gets the range 0 to 100, and each control reports to this fragment
			// through the listener interfaces it implements.
			gainAutoCheckBox = (CheckBox) view.findViewById(R.id.checkbox_gain_auto);
			gainAutoCheckBox.setOnCheckedChangeListener(this);
			gainSeekBar = (SeekBar) view.findViewById(R.id.seekbar_gain);
			gainSeekBar.setMax(100);
			gainSeekBar.setOnSeekBarChangeListener(this);
			contrastAutoCheckBox = (CheckBox) view.findViewById(R.id.checkbox_contrast_auto);
			contrastAutoCheckBox.setOnCheckedChangeListener(this);
			contrastSeekBar = (SeekBar) view.findViewById(R.id.seekbar_contrast);
			contrastSeekBar.setMax(100);
			contrastSeekBar.setOnSeekBarChangeListener(this);
			noiseFilterAutoCheckBox = (CheckBox) view.findViewById(R.id.checkbox_noise_filter_auto);
			noiseFilterAutoCheckBox.setOnCheckedChangeListener(this);
			noiseFilterSeekBar = (SeekBar) view.findViewById(R.id.seekbar_noise_filter);
			noiseFilterSeekBar.setMax(100);
			noiseFilterSeekBar.setOnSeekBarChangeListener(this);
			rangeAutoCheckBox = (CheckBox) view.findViewById(R.id.checkbox_range_auto);
			rangeAutoCheckBox.setOnCheckedChangeListener(this);
			shallowSpinner = (Spinner) view.findViewById(R.id.spinner_shallow);
			shallowSpinner.setOnTouchListener(this);
			shallowSpinner.setOnItemSelectedListener(this);
			deepSpinner = (Spinner) view.findViewById(R.id.spinner_deep);
			deepSpinner.setOnTouchListener(this);
			deepSpinner.setOnItemSelectedListener(this);
			shallowUnitText = (TextView) view.findViewById(R.id.text_shallow_unit);
			deepUnitText = (TextView) view.findViewById(R.id.text_deep_unit);
			paletteSpinner = (Spinner) view.findViewById(R.id.spinner_palette);
			paletteSpinner.setOnTouchListener(this);
			paletteSpinner.setAdapter(paletteAdapter);
			paletteSpinner.setOnItemSelectedListener(this);
			linesSwitch = (Switch) view.findViewById(R.id.switch_lines);
			linesSwitch.setOnCheckedChangeListener(this);
			ascopeSwitch = (Switch) view.findViewById(R.id.switch_ascope);
			ascopeSwitch.setOnCheckedChangeListener(this);
			View ascopeRow = view.findViewById(R.id.ascope_row);
			// The ascope switch row is shown only for trace type 0.
			if (traceViewType == 0)
			{
				ascopeRow.setVisibility(View.VISIBLE);
			}
			else
			{
				ascopeRow.setVisibility(View.GONE);
			}
			// Without a sounder the first refresh waits for a later scheduleRefresh call.
			if (sounder != null)
			{
				scheduleRefresh(true, true, true);
			}
			view.findViewById(R.id.tab_sensitivity).setOnClickListener(this);
			view.findViewById(R.id.tab_range).setOnClickListener(this);
			view.findViewById(R.id.tab_options).setOnClickListener(this);
			// update current selected view
			updateTabViews();
			view.post(new SonarSettingsLayoutTask(this));
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be a SonarTraceActivity or the cast throws; it then receives the dismiss
		// notification.
		callback = (SonarTraceActivity) getActivity();
	}
	
	public void onCheckedChanged(CompoundButton view, boolean isChecked)
	{
		if (sounder == null)
		{
			Log.w(TAG, "onCheckedChanged() no sounder");
			return;
		}
		PingParameterStore settings = sounder.getPingParameters();
		int index1 = primaryPingIndex.get();
		int index2 = secondaryPingIndex.get();
		// Gain, contrast and noise filter toggles change only the primary index and share the
		// single send at the end; the range toggle changes both indices and sends each itself; the
		// two switches only inform the activity. With no sounder, even the switches are ignored.
		if (view.getId() == R.id.checkbox_gain_auto)
		{
			settings.setGainAuto(index1, isChecked);
			gainSeekBar.setAlpha(isChecked ? 0.4f : 1.0f);
		}
		else if (view.getId() == R.id.checkbox_contrast_auto)
		{
			settings.setContrastAuto(index1, isChecked);
			contrastSeekBar.setAlpha(isChecked ? 0.4f : 1.0f);
		}
		else if (view.getId() == R.id.checkbox_noise_filter_auto)
		{
			// Checked maps to mode 2 and unchecked to 0; updateSensitivityControls treats any mode
			// above 0 as checked.
			settings.setNoiseFilterMode(index1, isChecked ? 2 : 0);
			noiseFilterSeekBar.setAlpha(isChecked ? 0.4f : 1.0f);
		}
		else if (view.getId() == R.id.checkbox_range_auto)
		{
			settings.setRangeAuto(index1, isChecked);
			sounder.sendPingParams(index1);
			settings.setRangeAuto(index2, isChecked);
			sounder.sendPingParams(index2);
			return;
		}
		else if (view.getId() == R.id.switch_lines)
		{
			showDepthLines = isChecked;
			SonarTraceActivity activity = (SonarTraceActivity) getActivity();
			activity.setDrawLines(showDepthLines);
			return;
		}
		else if (view.getId() == R.id.switch_ascope)
		{
			showAscopeLines = isChecked;
			SonarTraceActivity activity = (SonarTraceActivity) getActivity();
			activity.setAScopeEnabled(showAscopeLines);
			return;
		}
		else
		{
			return;
		}
		sounder.sendPingParams(index1);
	}
	
	public void onClick(View v)
	{
		int id = v.getId();
		// A click on the tab already shown does nothing, so the activity hears only about actual
		// tab changes.
		if (id == R.id.tab_sensitivity && tab != 0)
		{
			setActiveTab(0);
		}
		if (id == R.id.tab_range && tab != 1)
		{
			setActiveTab(1);
		}
		if (id == R.id.tab_options && tab != 2)
		{
			setActiveTab(2);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
		Bundle args = getArguments();
		anchorId = args.getInt("anchorID");
		// traceViewType must be read before setPingIndices, which uses it to order the indices.
		traceViewType = args.getInt("trace_view_type");
		setPingIndices(args.getInt("downvision_ping_config_index"),
				args.getInt("sonar_ping_config_index"));
		/** Force range input fields to be updated. */
		lastUnit = -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		// The palette adapter is chosen here, before onActivityCreated attaches it to the spinner;
		// for any other trace type it stays null.
		if (1 == traceViewType)
		{
			paletteAdapter = new ValueLabelAdapter(getActivity(), R.layout.dropdown_item, coopPalettes);
		}
		else if (traceViewType == 0)
		{
			paletteAdapter = new ValueLabelAdapter(getActivity(), R.layout.dropdown_item, bluePalettes);
		}
		return inflater.inflate(R.layout.trace_settings_popup, container, false);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// After detaching, the fragment no longer holds the old host as its callback.
		callback = new DefaultSettingsListener(this);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Tells the current callback which trace type's settings were being edited.
		callback.onValueChanged(traceViewType);
	}
	
	/**
	 * On item selected callback. Since this callback is also called during initialisation (after setAdapter() is called),
	 * values should be ignored always when dropdown's tag is not set. This tag is cleared when adapter is changed.
	 */
	public void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		if (sounder == null)
		{
			Log.w(TAG, "onItemSelected() no sounder");
			return;
		}
		if (parent.getTag() == null)
		{
			return;
		}
		PingParameterStore settings = sounder.getPingParameters();
		int index1 = primaryPingIndex.get();
		int index2 = secondaryPingIndex.get();
		if (parent.getId() == R.id.spinner_shallow)
		{
			// Spinner items are Integer depths from the adapter. If range auto was checked,
			// unchecking it first fires onCheckedChanged, which turns auto range off and sends
			// both indices; then the new start depth is stored and sent for both.
			int value = (Integer) parent.getAdapter().getItem(position);
			rangeAutoCheckBox.setChecked(false);
			settings.setStartDepth(index1, value);
			sounder.sendPingParams(index1);
			settings.setStartDepth(index2, value);
			sounder.sendPingParams(index2);
		}
		else if (parent.getId() == R.id.spinner_deep)
		{
			int value = (Integer) parent.getAdapter().getItem(position);
			rangeAutoCheckBox.setChecked(false);
			settings.setEndDepth(index1, value);
			sounder.sendPingParams(index1);
			settings.setEndDepth(index2, value);
			sounder.sendPingParams(index2);
		}
		else if (parent.getId() == R.id.spinner_palette)
		{
			// Stores the chosen palette id, not its position, and passes it to the activity
			// together with the trace type.
			ValueLabel vl = (ValueLabel) paletteAdapter.getItem(position);
			palette = vl.value;
			SonarTraceActivity activity = (SonarTraceActivity) getActivity();
			activity.setPalette(palette, traceViewType);
		}
	}
	
	public void onNothingSelected(AdapterView view)
	{
	}
	
	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
	{
		if (sounder == null)
		{
			Log.w(TAG, "onProgressChanged() no sounder");
			return;
		}
		// Each user step is written to the primary index and sent at once, so a drag sends one
		// update per progress change.
		if (fromUser)
		{
			PingParameterStore settings = sounder.getPingParameters();
			int index = primaryPingIndex.get();
			if (seekBar.getId() == R.id.seekbar_gain)
			{
				settings.setGainLevel(index, value);
			}
			else if (seekBar.getId() == R.id.seekbar_contrast)
			{
				settings.setContrast(index, value);
			}
			else if (seekBar.getId() == R.id.seekbar_noise_filter)
			{
				settings.setNoiseFilterLevel(index, value);
			}
			else
			{
				return;
			}
			sounder.sendPingParams(index);
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		View v = getView();
		if (v == null)
		{
			return;
		}
		// Unchecking the matching auto box fires onCheckedChanged, which switches that setting to
		// manual and sends it before the drag's values arrive.
		if (seekBar.getId() == R.id.seekbar_gain)
		{
			gainAutoCheckBox.setChecked(false);
		}
		else if (seekBar.getId() == R.id.seekbar_contrast)
		{
			contrastAutoCheckBox.setChecked(false);
		}
		else if (seekBar.getId() == R.id.seekbar_noise_filter)
		{
			noiseFilterAutoCheckBox.setChecked(false);
		}
	}
	
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	/**
	 * Marks the spinner as touched by the user so onItemSelected acts on its next selection;
	 * returning false leaves normal touch handling to the spinner.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		if (v instanceof Spinner)
		{
			v.setTag("touched");
		}
		return false;
	}
}
