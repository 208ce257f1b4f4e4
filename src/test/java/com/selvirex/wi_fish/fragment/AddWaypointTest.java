/*
 * Robolectric tests of the add-waypoint dialog, reached from the trace screen and from the
 * waypoint list. Each test starts from WaypointListTest.freshApp and drives the dialog through
 * AppHost commands and the shared typing helper. It checks results directly in a WaypointStore
 * that is opened and closed around each read. One test runs against a sounder stub and compares
 * the saved depth and temperature with what the trace screen showed. The other covers validation
 * and name reuse with no sounder running.
 */
package com.selvirex.wi_fish.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.SounderStubProcess;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointException;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.SyncState;
import com.selvirex.wi_fish.data.model.WaypointSymbol;
import com.selvirex.wi_fish.data.unit.DistanceUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AddWaypointTest {

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        WaypointListTest.freshApp();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Null when the lookup throws WaypointException; the store is closed on every path.
     */
    private Waypoint stored(String name) {
        WaypointStore store = WaypointStore.open(app);
        try {
            return store.getWaypointByName(name);
        } catch (WaypointException e) {
            return null;
        } finally {
            store.close();
        }
    }

    /**
     * A null error expects success and checks nothing. Otherwise the error dialog must show the
     * message prefix, and it is dismissed so the next call can type into the same fields again.
     */
    private void save(String name, String comment, String error) throws Exception {
        WaypointListTest.type(host, R.id.add_waypoint_name, name);
        WaypointListTest.type(host, R.id.add_waypoint_comment, comment);
        host.command("click add_waypoint_save");
        host.command("wait 0.3");
        String screen = host.screen();
        if (error != null) {
            assertTrue(screen, screen.contains("Error\n  " + error));
            host.command("click fragment_message_positive");
        }
    }

    @Test
    public void aLongPressedTracePointBecomesAWaypointWithItsDepth() throws Exception {
        // The user once chose not to be asked about software updates
        app.getSharedPreferences("activity.SonarTraceActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("software_update_dialog_dismiss", true).commit();
        try (SounderStubProcess stub = new SounderStubProcess()) {
            host.boot();
            host.await(SonarTraceActivity.class, 10);
            // Up to 20 half-second waits for a °F reading, the first temperature shown.
            for (int i = 0; i < 20 && !host.screen().contains("°F"); i++) {
                host.command("wait 0.5");
            }
            host.command("location 50.5 -3.25");
            View trace = host.top().findViewById(R.id.downvision_view);
            int[] at = new int[2];
            trace.getLocationInWindow(at);
            // Captures the whole degrees and the tenths as shown, to compare with the saved
            // temperature later.
            Matcher water = Pattern.compile("\n  (\\d+)\n  (\\.\\d)\n  °F").matcher(host.screen());
            assertTrue(host.screen(), water.find());
            // A long press at mid-height, 20 pixels inside the trace's left edge; it pauses the
            // trace.
            host.command("press " + (at[0] + 20) + " " + (at[1] + trace.getHeight() / 2));
            Matcher depth = Pattern.compile("dialog trace_point_details:\n  Depth: (\\d+)ft\nRange: \\d+ft").matcher(host.screen());
            assertTrue(host.screen(), depth.find());
            assertTrue(((SonarTraceActivity) host.top()).isPaused());

            host.command("click trace_details_button");
            assertTrue(host.screen(), host.screen().contains("dialog add_waypoint:\n  Add waypoint"));
            host.command("click add_waypoint_symbol");
            // The symbol picker is the newest AlertDialog, and its second cell is the fish symbol
            // checked below.
            GridView symbols = (GridView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
            symbols.getChildAt(1).performClick();
            save("Drop off", "", null);
            Waypoint waypoint = stored("Drop off");
            assertEquals(WaypointSymbol.FISH, waypoint.getSymbol());
            Matcher metres = Pattern.compile("Depth: ([\\d.]+)m").matcher(waypoint.getSummary(app));
            assertTrue(metres.find());
            // The feet from the details dialog must equal the stored metres, truncated to whole
            // metres and passed through DistanceUnit.FEET.convert.
            assertEquals(Integer.parseInt(depth.group(1)), DistanceUnit.FEET.convert((int) Float.parseFloat(metres.group(1))));
            // The pair's first value is the longitude given to the location command.
            assertEquals(-3.25, waypoint.getCoordinates().first, 1e-9);
            // ...and the water temperature the trace screen showed
            Matcher celsius = Pattern.compile("Temperature: (-?[\\d.]+)°C").matcher(waypoint.getDetails(app));
            assertTrue(celsius.find());
            // The stored Celsius, converted to Fahrenheit, must be within 0.5 of the screen's
            // reading.
            assertEquals(Float.parseFloat(water.group(1) + water.group(2)), Float.parseFloat(celsius.group(1)) * 9 / 5 + 32, 0.5);
            WaypointStore store = WaypointStore.open(app);
            // Waypoints added from the trace land in the group named My waypoints.
            assertEquals("My waypoints", store.getGroupOf(waypoint).getName());
            store.close();
            // Saving resumes the trace that the long press paused.
            assertFalse(((SonarTraceActivity) host.top()).isPaused());
        }
    }

    @Test
    public void theDialogSavesOnlyAFreeValidNameAndComment() throws Exception {
        WaypointStore store = WaypointStore.open(app);
        // One live name and one marked deleted, to show that only the live one blocks reuse.
        store.addWaypoint(new Waypoint("Wreck", WaypointSymbol.WRECK, 1, 2));
        Waypoint removed = new Waypoint("Old pier", WaypointSymbol.ANCHOR, 3, 4);
        store.addWaypoint(removed);
        removed.setSyncState(SyncState.DELETED);
        store.updateWaypoint(removed);
        store.close();

        host.boot("FragmentHolder", WaypointListTest.LIST);
        host.command("click fragment_holder_add_waypoint");
        // Before any location fix, the add button only shows a toast and opens no dialog.
        assertEquals("No location available yet", ShadowToast.getTextOfLatestToast());
        assertFalse(host.screen(), host.screen().contains("dialog"));

        host.command("location 50.5 -3.25");
        host.command("click fragment_holder_add_waypoint");
        save("Reef #1", "", "The name must not be empty");
        save("Reef", "deep; rocky", "The comment may hold only");
        save("Wreck", "", "This name is already taken");
        // None of the rejected attempts stored anything.
        assertNull(stored("Reef"));

        // A removed waypoint's name is free again: the removed one goes for good
        save("Old pier", "rocky", null);
        Waypoint reused = stored("Old pier");
        assertFalse(reused.isRemoved());
        // A new id, so the deleted row is not revived.
        assertTrue(reused.getId() != removed.getId());
        // The list entry shows the given location to six decimals with a hemisphere letter, here W
        // for the negative longitude, and the comment last.
        assertTrue(host.screen(), host.screen().contains("Old pier\n  50.500000° N\n  3.250000° W\n  Depth: 0m\n  Temperature: 32°F\n  rocky"));
    }
}
