/*
 * Filters one unit's range table into a single spinner list when it is built, then picks the entry
 * nearest the current end; after that the list never changes. values and labels share indexes, so
 * item N is values[N] centimetres shown as labels[N].
 */
package com.selvirex.wi_fish.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirex.wi_fish.R;

import java.util.ArrayList;

/**
 * The range list of one unit for the shallow or the deep spinner of the trace settings. Each item
 * is a depth in centimetres, shown as the value in the unit. The shallow list holds the depths above
 * the deep end, the deep list those below the shallow end; neither is ever empty.
 */
public class ScaleAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<Integer> values = new ArrayList<Integer>();
	private final ArrayList<Integer> labels = new ArrayList<Integer>();
	/**
	 * Index of the entry nearest the current end, fixed when the adapter is built.
	 */
	private int selectedIndex;

	/**
	 * scaledValues are the depths in centimetres and unitValues the same depths in the unit; shift
	 * and depth are the shallow and deep ends in centimetres.
	 */
	public ScaleAdapter(Context context, int[] scaledValues, int[] unitValues, int shift, int depth, boolean deep) {
		this.context = context;
		for (int i = 0; i < scaledValues.length; i++) {
			// Strictly beyond the other end: with shift 200 and depth 1000, a deep list keeps 300
			// and 1000 but not 200, and a shallow list keeps 200 but not 1000. unitValues must be
			// at least as long as scaledValues.
			boolean inList = deep ? scaledValues[i] > shift : scaledValues[i] < depth;
			if (inList) {
				values.add(scaledValues[i]);
				labels.add(unitValues[i]);
			}
		}
		if (values.isEmpty()) {
			// When no entry passes, the deep list takes the last entry of the table and the
			// shallow list the first; this needs a table that is not empty.
			int i = deep ? scaledValues.length - 1 : 0;
			values.add(scaledValues[i]);
			labels.add(unitValues[i]);
		}

		// the entry nearest to the current end
		int current = deep ? depth : shift;
		// Starts from index 0 and moves only on a strictly smaller distance, so ties keep the
		// earlier entry: with values 500, 1000 and 2000, an end of 1400 selects 1000 and an end of
		// 750 selects 500.
		for (int i = 1; i < values.size(); i++) {
			if (Math.abs(values.get(i) - current) < Math.abs(values.get(selectedIndex) - current)) {
				selectedIndex = i;
			}
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions, which suits a list that never changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A recycled row is reused as it is; only a new row is inflated, and the label is set
			// either way.
			view = View.inflate(context, R.layout.dropdown_item, null);
		}
		((TextView) view.findViewById(R.id.value)).setText(String.valueOf(labels.get(position)));
		return view;
	}
}
