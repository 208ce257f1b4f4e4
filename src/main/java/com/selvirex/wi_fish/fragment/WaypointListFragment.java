/*
 * Lists the stored waypoints through a WaypointStore cursor. The store is opened and a
 * WaypointCursorAdapter is bound once the activity exists, and both are closed when the view is
 * destroyed. Each resume hides the action bar buttons and starts a background thread. That thread
 * finds the store's selected waypoint by row id, then posts back through a Handler to check that
 * row and scroll to it. Tapping a row starts FragmentHolder to show AddWaypointDialog for that
 * row's id, and the fragment stays registered with LocationProvider while attached but ignores its
 * updates.
 */
package com.selvirex.wi_fish.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.FragmentHolder;
import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.WaypointSymbol;
import com.selvirex.wi_fish.data.unit.DistanceUnit;
import com.selvirex.wi_fish.view.GestureContainer;

import java.util.Locale;

/**
 * Displays a list of the user's waypoints.
 */
public class WaypointListFragment extends ListFragment implements LocationProvider.LocationListener {

    /**
     * The shared LocationProvider, added to in onAttach and removed from in onDetach.
     */
    private LocationProvider locationTracker;

    /**
     * Set from the store in onActivityCreated; onDestroyView replaces it with the adapter's
     * current cursor before closing it.
     */
    private Cursor cursor;

    /**
     * Opened in onActivityCreated and closed in onDestroyView; the background scroll thread also
     * reads from it.
     */
    private WaypointStore waypointStore;

    private Handler handler;

    /**
     * Shows or hides the pause button in the custom action bar view. Hiding also hides the
     * settings, delete, save, camera and map buttons, while showing restores only the pause
     * button. Does nothing when there is no action bar or no custom view.
     */
    private void setActionBarVisibility(int visibility) {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            View view = actionBar.getCustomView();
            if (view != null) {
                view.findViewById(R.id.action_bar_pause).setVisibility(visibility);
                if (visibility == View.GONE) {
                    view.findViewById(R.id.action_bar_settings).setVisibility(View.GONE);
                    view.findViewById(R.id.action_bar_delete).setVisibility(View.GONE);
                    view.findViewById(R.id.action_bar_save).setVisibility(View.GONE);
                    view.findViewById(R.id.action_bar_show_camera).setVisibility(View.GONE);
                    view.findViewById(R.id.action_bar_show_map).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location l) {
        // Intentionally blank method body.
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity context = getActivity();
        waypointStore = WaypointStore.open(context);
        cursor = waypointStore.getWaypointsCursor();
        // The fragment arguments go to the adapter, which reads the distance and temperature unit
        // settings from them when formatting rows.
        WaypointCursorAdapter adapter = new WaypointCursorAdapter(context, cursor, getArguments());
        waypointStore.registerAdapter(adapter);
        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // On API 23 and later the framework's onAttach(Context) also reaches this method through
        // its super call, so the version check stops the listener being added a second time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // onAttach(Context) is only called from API 23 on.
            locationTracker = LocationProvider.getInstance(a);
            locationTracker.addListener(this);
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        locationTracker = LocationProvider.getInstance(c);
        locationTracker.addListener(this);
    }

    @Override
    public void onDestroyView() {
        // Only the pause button comes back here; the other buttons that onResume hid stay hidden.
        setActionBarVisibility(View.VISIBLE);
        // The adapter closes each cursor it swaps out, so the one it holds now is closed here, if
        // still open.
        cursor = ((WaypointCursorAdapter) getListAdapter()).getCursor();
        if (!cursor.isClosed()) {
            cursor.close();
        }
        waypointStore.close();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Undoes the addListener made by whichever onAttach registered.
        locationTracker.removeListener(this);
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Extras are keyed by class-name prefixes: FragmentHolder gets the fragment class to show
        // and a nextView screen id, and AddWaypointDialog gets mode true and the row id.
        Intent editWaypointDialog = new Intent(getActivity(), FragmentHolder.class);
        String fragment = AddWaypointDialog.class.getName();
        String fragmentExtra = FragmentHolder.class.getName() + ".extra.fragment";
        editWaypointDialog.putExtra(fragmentExtra, fragment);
        String modeExtra = AddWaypointDialog.class.getName() + ".mode";
        String idExtra = AddWaypointDialog.class.getName() + ".id";
        String nextViewExtra = FragmentHolder.class.getName() + ".extra.nextView";
        editWaypointDialog.putExtra(modeExtra, true);
        // For a cursor adapter this id is the row's _id column value, the same id the scroll
        // search compares against.
        editWaypointDialog.putExtra(idExtra, id);
        editWaypointDialog.putExtra(nextViewExtra, GestureContainer.ScreenId.WAYPOINT_LIST);
        // Started from the activity, so the activity rather than this fragment receives the
        // result.
        getActivity().startActivityForResult(editWaypointDialog, 10);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarVisibility(View.GONE);
        // A new Handler is created each resume here on the UI thread, before the thread that posts
        // to it starts.
        handler = new Handler();
        // The row search runs off the UI thread, and its result comes back through handler.
        new Thread(scrollToWaypoint).start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Single choice mode makes setItemChecked in the scroll runnable highlight one row and
        // clear any earlier one.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Finds the list index of the selected waypoint by walking ids in cursor order. The index
     * counts the rows before the match, so a match on the third row gives 2. With no match the
     * loop runs off the end and position equals getCount, which the later check rejects.
     */
    private final Runnable scrollToWaypoint = new Runnable() {
        @Override
        public void run() {
            Waypoint waypoint = waypointStore.getSelectedWaypoint();
            // The search walks a cursor of its own over the same rows, as the adapter's cursor is
            // read and swapped on the UI thread.
            Cursor cursor = waypointStore.getWaypointsCursor();
            if (waypoint != null && cursor != null) {
                int position = 0;
                // A fresh cursor starts before the first row; its position is put back after the
                // search.
                int oldPosition = cursor.getPosition();

                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    if (id == waypoint.getId()) {
                        break;
                    } else {
                        ++position;
                    }
                }
                cursor.moveToPosition(oldPosition);
                if (position < cursor.getCount()) {
                    final int finalPosition = position;
                    // List view calls must run on the UI thread, so the check and scroll are
                    // posted through handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().setItemChecked(finalPosition, true);
                            setSelection(finalPosition);
                        }
                    });
                }
            }
            // This thread's own cursor is closed whether or not a match was found; the adapter's
            // cursor is not touched.
            if (cursor != null) {
                cursor.close();
            }
        }
    };

    /**
     * Binds the seven listed columns to the row views at the same array positions. A target that
     * is an ImageView goes through setViewImage, and text views go through setViewText, which
     * reformats coordinates, depth and temperature.
     */
    public static class WaypointCursorAdapter extends SimpleCursorAdapter {
        private final Activity activity;

        private final Bundle arguments;

        public WaypointCursorAdapter(Activity activity, Cursor cursor, Bundle arguments) {
            super(activity, R.layout.fragment_waypoint_list_item, cursor,
                    new String[]{"TYPE", "NAME",
                            "LATITUDE", "LONGITUDE",
                            "DEPTH", "TEMPERATURE", "COMMENT"},
                    new int[]{R.id.fragment_waypoint_list_item_type,
                              R.id.fragment_waypoint_list_item_name,
                              R.id.fragment_waypoint_list_item_latitude,
                              R.id.fragment_waypoint_list_item_longitude,
                              R.id.fragment_waypoint_list_item_depth,
                              R.id.fragment_waypoint_list_item_temperature,
                              R.id.fragment_waypoint_list_item_comment},
                    FLAG_REGISTER_CONTENT_OBSERVER);
            this.activity = activity;
            this.arguments = arguments;
        }

        @Override
        public void changeCursor(final Cursor cursor) {
            // The swap runs on the UI thread so it can be called from any thread. The base
            // changeCursor closes the cursor it replaces, which onDestroyView relies on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WaypointCursorAdapter.super.changeCursor(cursor);
                }
            });
        }

        @Override
        public void setViewImage(ImageView view, String value) {
            try {
                // The stored value is an ordinal into WaypointSymbol; text that is not a number
                // leaves the image unchanged.
                WaypointSymbol type = WaypointSymbol.values()[Integer.parseInt(value)];
                view.setImageResource(type.getIcon());
            } catch (NumberFormatException e) {
                // Do nothing.
            }
        }

        @Override
        public void setViewText(TextView view, String value) {
            if (view.getId() == R.id.fragment_waypoint_list_item_latitude) {
                // For example, a latitude of -45.5 becomes 45.500000° S, with the decimal
                // separator of the default locale.
                value = formatCoordinate(value, value.startsWith("-") ? "\u00b0 S" : "\u00b0 N");
            } else if (view.getId() == R.id.fragment_waypoint_list_item_longitude) {
                value = formatCoordinate(value, value.startsWith("-") ? "\u00b0 W" : "\u00b0 E");
            } else if (view.getId() == R.id.fragment_waypoint_list_item_depth) {
                try {
                    // The unit is read as a byte code from the arguments; depth is parsed as whole
                    // meters and converted into that unit.
                    DistanceUnit unit = DistanceUnit.fromCode(arguments.getByte(WaypointListFragment.class.getName() + ".distanceUnit"));
                    int meters = Integer.parseInt(value);
                    value = String.format(Locale.getDefault(), "%s: %d%s", activity.getString(R.string.depth), unit.convert(meters), unit.getCaption());
                } catch (NumberFormatException e) {
                    // Text that is not a whole number is shown raw with a meter suffix.
                    value = value + "m";
                }
            } else if (view.getId() == R.id.fragment_waypoint_list_item_temperature) {
                int temperatureUnitIndex = arguments.getInt(WaypointListFragment.class.getName() + ".temperatureUnit");
                CharSequence[] temperatureUnits = activity.getResources().getTextArray(R.array.temp_unit_names);
                try {
                    // Stored in hundredths of a kelvin.
                    int tempC = (int)(Integer.parseInt(value) / 100.0f - 273.15f);
                    // For example, 27315 gives 0 °C. Index 0 of temp_unit_names applies the
                    // Fahrenheit formula, giving 32, and any other index keeps Celsius.
                    int temp = tempC;
                    if (temperatureUnitIndex == 0) {
                        temp = (int)(tempC * 9.0f / 5.0f + 32.0f);
                    }
                    value = String.format(Locale.getDefault(), "%s: %d%s", activity.getString(R.string.temperature), temp, temperatureUnits[temperatureUnitIndex]);
                } catch (NumberFormatException e) {
                    // Unparseable text is shown raw, followed by the name at index 1 of
                    // temp_unit_names.
                    value = value + temperatureUnits[1];
                }
            }
            super.setViewText(view, value);
        }

        /**
         * Prints the absolute value to six decimals followed by the hemisphere suffix, so only the
         * suffix carries the sign; unparseable text is returned with the suffix appended.
         */
        private String formatCoordinate(String latLon, String orientation) {
            try {
                double value = Math.abs(Double.parseDouble(latLon));
                return String.format(Locale.getDefault(), "%.6f" + orientation, value);
            } catch (NumberFormatException e) {
                return latLon + orientation;
            }
        }


    }
}
