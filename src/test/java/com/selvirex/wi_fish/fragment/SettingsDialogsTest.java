/*
 * Boots the whole app against a SounderStubProcess and reaches the sonar trace screen. From there
 * it opens the main settings, trace settings, about and help dialogs through AppHost commands. The
 * helpers find views inside a dialog by its fragment tag, pick spinner entries, tap seek bars at a
 * fraction of their track, and read texts on the top activity. To prove that a choice reached the
 * sounder, each test zeroes the service-side values, waits, and asserts that the sounder's replies
 * restored them; it also checks the screen and the saved preferences.
 */
package com.selvirex.wi_fish.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.SounderStubProcess;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.SystemSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialogs the trace screen opens, against the sounder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    /**
     * A new instance per test gives each test its own host, closed after it.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * Boots, then waits up to 10 for SonarTraceActivity, reporting the screen dump if it never
     * arrives. It waits 1 more so the screen fills before returning the top activity.
     */
    private SonarTraceActivity traceScreen() throws Exception {
        host.boot();
        assertTrue(host.screen(), host.await(SonarTraceActivity.class, 10));
        host.command("wait 1");
        return (SonarTraceActivity) host.top();
    }

    /**
     * Looks the id up in the dialog window of the fragment with this tag; if no fragment holds the
     * tag, the getDialog call fails.
     */
    private View dialogView(String tag, int id) {
        return ((DialogFragment) host.top().getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    /** A finger on a spinner (which lets it act on selections), then the choice. */
    private void choose(String tag, int spinnerId, int position) throws Exception {
        Spinner spinner = (Spinner) dialogView(tag, spinnerId);
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // The wait gives the selection listener time to act on the choice.
        spinner.setSelection(position);
        host.command("wait 0.3");
    }

    /** A tap on a seek bar at the given fraction of its width. */
    private void tapSeekBar(String tag, int id, float fraction) throws Exception {
        SeekBar bar = (SeekBar) dialogView(tag, id);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // x is the bar's window left, plus its left padding, plus the fraction of the track
        // between the paddings. For example, a width of 200 with paddings of 10 and a fraction of
        // 0.8 gives 10 + 0.8 × 180 = 154 px; y is the bar's vertical middle.
        host.command("tap " + (at[0] + bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft()
                - bar.getPaddingRight())) + " " + (at[1] + bar.getHeight() / 2));
    }

    private String text(int id) {
        // Reads from the top activity itself, not from a dialog.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void mainSettingsChangeTheTraceScreenAndReachTheSounder() throws Exception {
        // try-with-resources stops the stub process when the test ends.
        try (SounderStubProcess stub = new SounderStubProcess()) {
            SonarTraceActivity screen = traceScreen();
            host.command("menu action_settings");
            // The transducer depth starts at zero, shown in feet and inches.
            assertTrue(host.screen(), host.screen().contains("0 ft 0 in"));
            assertTrue(dialogView("main_settings", R.id.sim_row).isShown());

            // 9 ft 11 in is 302 cm, kept to 300
            host.command("click transducer_depth_value");
            choose("trans_depth", R.id.spinner_transducer_depth_a, 9);
            choose("trans_depth", R.id.spinner_transducer_depth_b, 11);
            // Back closes the transducer depth dialog and returns to the main settings.
            host.command("back");
            // Toggles simulation, later checked through the sim_blink view and the mode.
            host.command("click switch_sim");
            choose("main_settings", R.id.spinner_temp_unit, 1);
            // Position 1 in each unit spinner is checked below as °C and m, and saved as depth
            // unit 1.
            choose("main_settings", R.id.spinner_depth_unit, 1);
            // what the stand-in sends back replaces the app's own values
            SystemSettings settings = host.service().getSystemSettings();
            settings.setTransducerOffset(0);
            settings.setMode((byte) 0);
            settings.reset();
            // Gives the sounder time to answer, so the zeroed values are filled from its replies.
            host.command("wait 2.5");
            assertEquals(300, settings.getTransducerOffset());
            assertEquals(2, settings.getMode());
            // The 300 cm offset shows as 3.0 m in the chosen unit.
            assertTrue(host.screen(), host.screen().contains("3.0 m"));
            assertEquals("m", text(R.id.bottom_unit));
            assertEquals("°C", text(R.id.water_temp_unit));
            assertNotEquals(View.GONE, screen.findViewById(R.id.sim_blink).getVisibility());
            assertEquals(1, screen.getPreferences(Context.MODE_PRIVATE).getInt("dpeth_units", -1));
        }
    }

    @Test
    public void traceSettingsGoToThePingParametersAndTheSounder() throws Exception {
        // The stub starts with extra type arguments.
        try (SounderStubProcess stub = new SounderStubProcess("--type", "66")) {
            SonarTraceActivity screen = traceScreen();
            // A bottom reading exists now, so the later "--." comes from the range change.
            assertNotEquals(host.screen(), "--.", text(R.id.bottom));
            host.command("click sonar_view_settings");
            String tag = "sonar_trace_settings";
            // Gain starts on auto; the tap on the bar at 80% takes it off auto, as the checks
            // below show.
            assertTrue(((CompoundButton) dialogView(tag, R.id.checkbox_gain_auto)).isChecked());
            tapSeekBar(tag, R.id.seekbar_gain, 0.8f);
            host.command("click checkbox_contrast_auto");
            // Both clicks turn the auto checkboxes off, read back as contrast not auto and noise
            // filter mode 0.
            host.command("click checkbox_noise_filter_auto");

            host.command("click tab_range");
            // Range starts on auto; choosing a deep entry turns it off for both configs.
            assertTrue(((CompoundButton) dialogView(tag, R.id.checkbox_range_auto)).isChecked());
            // the deep end at its first entry, 5 ft, above the stand-in's bottom
            choose(tag, R.id.spinner_deep, 0);

            host.command("click tab_options");
            choose(tag, R.id.spinner_palette, 2);
            host.command("click switch_lines");
            host.command("click switch_ascope");

            PingParameterStore store = host.service().getPingParameters();
            store.setGainLevel(0, 0);
            store.setEndDepth(0, 0);
            store.setEndDepth(1, 0);
            // Gain and both end depths are zeroed and the store reset, so the values after the
            // wait come from the sounder.
            store.reset();
            host.command("wait 2");
            // the sonar trace's config is 0, the other one 1; range goes to both
            assertFalse(store.isGainAuto(0));
            // A tolerance of 2 absorbs pixel rounding in mapping the 80% tap to a level.
            assertTrue(host.screen(), Math.abs(store.getGainLevel(0) - 80) <= 2);
            assertFalse(store.isContrastAuto(0));
            assertEquals(0, store.getNoiseFilterMode(0));
            assertFalse(store.isRangeAuto(0));
            assertFalse(store.isRangeAuto(1));
            // 5 ft is 152.4 cm, kept as 152.
            assertEquals(152, store.getEndDepth(0));
            assertEquals(152, store.getEndDepth(1));
            // Palette spinner position 2 is saved as palette id 6.
            assertEquals(6, screen.getPreferences(Context.MODE_PRIVATE).getInt("sonar_palette", -1));
            assertTrue(screen.getPreferences(Context.MODE_PRIVATE).getBoolean("depth_lines", false));
            assertTrue(screen.getPreferences(Context.MODE_PRIVATE).getBoolean("ascope_lines", false));
            // the dialog without a sounder (as restored, before the service binds): a drag sends nothing
            SonarSettingsFragment dialog = (SonarSettingsFragment) host.top().getFragmentManager().findFragmentByTag(tag);
            dialog.setSounder(null);
            host.command("click tab_sensitivity");
            // With no sounder, the tap must not throw, and the dialog stays open.
            tapSeekBar(tag, R.id.seekbar_contrast, 0.2f);
            assertTrue(dialog.getDialog().isShowing());
            // its pings now end above the bottom: no bottom found
            host.command("back");
            // Waits long enough for fresh pings with the new, shallower end depth.
            host.command("wait 6.5");
            assertEquals("--.", text(R.id.bottom));
        }
    }

    @Test
    public void aboutAndHelpShowTheSounder() throws Exception {
        // The stub reports firmware 415, which the about dialog shows as v4.15.
        try (SounderStubProcess stub = new SounderStubProcess("--firmware", "415")) {
            traceScreen();
            host.command("menu action_about");
            assertTrue(host.screen(), host.screen().contains("v0.6.25"));
            assertTrue(host.screen(), host.screen().contains("Wi-Fish dv v4.15"));
            host.command("back");
            host.command("menu action_help");
            // The help dialog's dump begins with its title followed by the product name.
            assertTrue(host.screen(), host.screen().contains("dialog help:\n  Help\n  Wi-Fish"));
        }
    }
}
