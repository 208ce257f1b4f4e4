/*
 * Covers the waypoint list screen and the edit screen it opens. The tests seed the WaypointStore,
 * save depth and temperature units into the trace screen's preferences, boot FragmentHolder with
 * the list fragment, and check host.screen() dumps. The static helpers (freshApp, type, view) have
 * package visibility so other tests can reuse them. The first test edits a latitude and a group,
 * deletes a waypoint, then restarts the host under other units to check what persisted. The second
 * covers an empty fraction field, a configuration change and a double save.
 */
package com.selvirex.wi_fish.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.FragmentHolder;
import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.WaypointSymbol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WaypointListTest {

    /**
     * A name=value extra telling FragmentHolder to show WaypointListFragment.
     */
    static final String LIST = "com.selvirex.wi_fish.activity.FragmentHolder.extra.fragment=" + WaypointListFragment.class.getName();

    /**
     * Not final, because the first test replaces it to simulate a restart.
     */
    private AppHost host = new AppHost();

    /** The app's singletons outlive a test in Robolectric's shared class loader: each test starts the app afresh. */
    @Before
    public void fresh() {
        freshApp();
    }

    static void freshApp() {
        ReflectionHelpers.setStaticField(WaypointStore.class, "instance", null);
        ReflectionHelpers.setStaticField(WaypointStore.class, "openCount", 0);
        ReflectionHelpers.setStaticField(LocationProvider.class, "instance", null);
    }

    @After
    public void close() {
        host.close();
    }

    /** Types into the EditText with that id on the top screen or its dialogs (the host has no keyboard). */
    static void type(AppHost host, int id, String text) {
        // Searches every fragment of the top activity, its view first and then its dialog, and
        // sets the text on every EditText match, so the same id in two fragments gets both.
        for (Fragment f : host.top().getFragmentManager().getFragments()) {
            View v = f.getView() != null ? f.getView().findViewById(id) : null;
            if (v == null && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                v = ((DialogFragment) f).getDialog().findViewById(id);
            }
            if (v instanceof EditText) {
                ((EditText) v).setText(text);
            }
        }
    }

    /**
     * Dialogs are searched before the activity's own views; the result is cast to whatever type
     * the caller expects and is null when nothing has the id.
     */
    static <T extends View> T view(AppHost host, int id) {
        for (Fragment f : host.top().getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().findViewById(id) != null) {
                return ((DialogFragment) f).getDialog().findViewById(id);
            }
        }
        return host.top().findViewById(id);
    }

    private static void savedUnits(int depthUnit, boolean celsius) {
        // Activity.getPreferences names its file after the activity's class name relative to its
        // package, so this writes the units the trace screen saves.
        RuntimeEnvironment.getApplication().getSharedPreferences("activity.SonarTraceActivity", Context.MODE_PRIVATE)
                .edit().putInt("dpeth_units", depthUnit).putBoolean("celsius", celsius).commit();
    }

    private void tapRow(int row) throws Exception {
        ListView list = host.top().findViewById(android.R.id.list);
        int[] at = new int[2];
        list.getChildAt(row).getLocationInWindow(at);
        // Taps 100 px right and 10 px down from the row's top-left in window coordinates; the row
        // is a visible child index.
        host.command("tap " + (at[0] + 100) + " " + (at[1] + 10));
    }

    @Test
    public void listsWaypointsInTheSavedUnitsAndEditsTheTappedOne() throws Exception {
        WaypointStore store = WaypointStore.open(RuntimeEnvironment.getApplication());
        // Longitude comes first, so Reef lies at 33.5° S, 151.25° E.
        Waypoint reef = new Waypoint("Reef", WaypointSymbol.FISH, 151.25, -33.5);
        // A depth of 10 shows as 5fa and later as 33ft, consistent with metres: 10 m is 5.47 fa
        // and 32.8 ft.
        reef.setDepth(10);
        // 28815 shows as 15°C and 59°F, consistent with hundredths of a kelvin: 288.15 K; Wreck's
        // 27215 is 272.15 K, or -1°C.
        reef.setTemperature(28815);
        store.addWaypoint(reef);
        store.addToDefaultGroup(reef);
        Waypoint wreck = new Waypoint("Wreck", WaypointSymbol.WRECK, -3.25, 50.5);
        wreck.setTemperature(27215);
        store.addWaypoint(wreck);
        // Closed before boot, so the app opens the store itself.
        store.close();
        savedUnits(2, true);

        host.boot("FragmentHolder", LIST);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Reef\n  33.500000° S\n  151.250000° E\n  Depth: 5fa\n  Temperature: 15°C"));
        ListView list = host.top().findViewById(android.R.id.list);
        ImageView symbol = list.getChildAt(0).findViewById(R.id.fragment_waypoint_list_item_type);
        assertEquals(R.drawable.symbol_fish, shadowOf(symbol.getDrawable()).getCreatedFromResId());
        // Wreck has no depth set, so it shows 0fa.
        assertTrue(screen, screen.contains("Wreck\n  50.500000° N\n  3.250000° W\n  Depth: 0fa\n  Temperature: -1°C"));

        // Reef opens in the edit screen; its latitude splits into degrees, minutes and thousandths
        tapRow(0);
        assertTrue(host.top() instanceof FragmentHolder);
        // 33.5° splits into 33° 30.000'.
        assertTrue(host.screen(), host.screen().contains("Edit waypoint\n  Reef\n  Latitude: 33° 30.000' S\n  Longitude: 151° 15.000' E\n  My waypoints"));
        host.command("click edit_waypoint_latitude");
        NumberPicker degrees = view(host, R.id.edit_coordinate_degrees);
        NumberPicker minutes = view(host, R.id.edit_coordinate_minutes);
        assertEquals(33, degrees.getValue());
        assertEquals(30, minutes.getValue());
        assertEquals("0", ((EditText) view(host, R.id.edit_coordinate_fracture)).getText().toString());
        // ...and joins them again, the direction giving the sign
        degrees.setValue(12);
        ((RadioGroup) view(host, R.id.edit_coordinate_direction)).check(R.id.edit_coordinate_dir1);
        // 500 thousandths of a minute make the minutes 30.500.
        type(host, R.id.edit_coordinate_fracture, "500");
        host.command("click edit_coordinate_save");
        assertTrue(host.screen(), host.screen().contains("Latitude: 12° 30.500' N"));

        // A new group, chosen for the waypoint, moves it there when saved
        host.command("click edit_waypoint_create_group");
        // The create-group button opens an AlertDialog whose view is an EditText for the name.
        AlertDialog groupDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(groupDialog).getView()).setText("Deep water");
        groupDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.command("wait 0.5");
        assertTrue(host.screen(), host.screen().contains("Deep water"));
        host.command("click action_bar_save");
        host.command("wait 0.5");
        // 12° 30.5' is 12 + 30.5 / 60 = 12.508333°.
        assertTrue(host.screen(), host.screen().contains("Reef\n  12.508333° N"));
        store = WaypointStore.open(RuntimeEnvironment.getApplication());
        // The move to the new group was saved in the store.
        assertEquals("Deep water", store.getGroupOf(store.getWaypointByName("Reef")).getName());
        store.close();

        // Delete takes Wreck off the list
        tapRow(1);
        host.command("click action_bar_delete");
        host.command("wait 0.5");
        assertFalse(host.screen(), host.screen().contains("Wreck"));

        // The waypoints are in the database file: after a restart they are listed in the units saved then
        host.close();
        // The singletons still hold the old store, so they are cleared before the new host boots
        // with feet and Fahrenheit.
        freshApp();
        savedUnits(0, false);
        host = new AppHost();
        host.boot("FragmentHolder", LIST);
        screen = host.screen();
        assertTrue(screen, screen.contains("Reef\n  12.508333° N\n  151.250000° E\n  Depth: 33ft\n  Temperature: 59°F"));
        assertFalse(screen, screen.contains("Wreck"));
    }

    @Test
    public void theEditScreenTakesAnEmptyFractionAConfigurationChangeAndASecondSave() throws Exception {
        WaypointStore store = WaypointStore.open(RuntimeEnvironment.getApplication());
        store.addWaypoint(new Waypoint("Reef", WaypointSymbol.FISH, 151.25, -33.5));
        store.close();
        host.boot("FragmentHolder", LIST);
        tapRow(0);
        Activity edit = host.top();
        // The edit screen's custom action bar; its first child starts hidden.
        ViewGroup bar = (ViewGroup) edit.getActionBar().getCustomView();
        assertEquals(View.GONE, bar.getChildAt(0).getVisibility());

        // An emptied fraction field counts as no thousandths
        host.command("click edit_waypoint_latitude");
        ((NumberPicker) view(host, R.id.edit_coordinate_minutes)).setValue(15);
        type(host, R.id.edit_coordinate_fracture, "");
        host.command("click edit_coordinate_save");
        // 15 minutes with no thousandths.
        assertTrue(host.screen(), host.screen().contains("Latitude: 33° 15.000' S"));

        // A configuration change keeps the edit; save pressed twice saves it once
        edit.getFragmentManager().findFragmentById(R.id.fragment_holder).onConfigurationChanged(edit.getResources().getConfiguration());
        bar.findViewById(R.id.action_bar_save).performClick();
        // Both clicks land before any wait lets the first save finish.
        bar.findViewById(R.id.action_bar_save).performClick();
        host.command("wait 0.5");
        // 33° 15' S is 33 + 15 / 60 = 33.25, shown as 33.250000° S.
        assertTrue(host.screen(), host.screen().contains("Reef\n  33.250000° S"));
        // ...and leaves the action bar as it found it
        assertEquals(View.GONE, bar.getChildAt(0).getVisibility());
    }
}
