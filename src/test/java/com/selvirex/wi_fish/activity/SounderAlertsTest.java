/*
 * Robolectric tests of the trace screen's warning dialogs, driving the app through AppHost
 * commands against a sounder stub process that is started, stopped and restarted to bring the
 * warnings up. The tests cover a lost connection, a missing-sonar warning that survives rotation,
 * an update notice, and low voltage that then recovers. Dialogs are found by fragment tag and
 * polled until they appear or go.
 */
package com.selvirex.wi_fish.activity;

import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;

import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.SounderStubProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SounderAlertsTest {

    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    private SonarTraceActivity openTrace() throws Exception {
        host.boot();
        assertTrue(host.screen(), host.await(SonarTraceActivity.class, 15));
        return (SonarTraceActivity) host.top();
    }

    /**
     * False when no fragment has the tag, when its dialog is not built yet, or when it is hidden.
     */
    private boolean showing(String tag) {
        DialogFragment dialog = (DialogFragment) host.top().getFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private boolean waitFor(String tag, boolean shown) throws Exception {
        // Polls at most 20 times with one 'wait 0.5' command each, and the final check gives the
        // result.
        for (int i = 0; i < 20 && showing(tag) != shown; i++) {
            host.command("wait 0.5");
        }
        return showing(tag) == shown;
    }

    @Test
    public void disconnectAsksBeforeQuittingAndClosesWhenPingsReturn() throws Exception {
        // Fixed ports, so the stub started again below gets the very same options as the first
        // one.
        String[] ports = {"--control-port", "27311", "--data", "224.0.0.231:37311"};
        SounderStubProcess stub = new SounderStubProcess(ports);
        openTrace();
        // Stopping the sounder while the trace is open brings up the disconnect dialog.
        stub.close();
        assertTrue(waitFor("disconnect", true));
        host.command("click disconnect_quit");
        // Quitting first asks for confirmation, and back turns that confirmation down.
        assertTrue(showing("confirm_quit"));
        host.command("back");

        try (SounderStubProcess again = new SounderStubProcess(ports)) {
            assertTrue(waitFor("disconnect", false));
        }
    }

    @Test
    public void noSonarWarningTickedAfterARotation() throws Exception {
        try (SounderStubProcess stub = new SounderStubProcess("--type", "66", "--no-sonar")) {
            openTrace();
            assertTrue(waitFor("no_sonar_warning", true));
            host.command("rotate");
            host.command("click df_warning_checkbox");
            host.command("click df_warning_dismiss");
            assertTrue(host.top().getPreferences(Context.MODE_PRIVATE).getBoolean("no_sonar_dismiss", false));
        }
    }

    @Test
    public void outdatedDragonflyLowVoltageAndLostWifi() throws Exception {
        SounderStubProcess stub = new SounderStubProcess("--type", "66", "--firmware", "105", "--no-sonar",
                "--voltage", "10500,11500", "--period", "6");
        try {
            SonarTraceActivity activity = openTrace();
            assertTrue(waitFor("software_update_fragment", true));

            // A Dragonfly without sonar pings: warned once; the tick keeps it from coming back
            assertTrue(waitFor("no_sonar_warning", true));
            // Both warnings share the dismiss button id, so the first click closes the update
            // notice and the next two act on the no-sonar warning.
            host.command("click df_warning_dismiss"); // the update warning, shown first
            host.command("click df_warning_checkbox");
            host.command("click df_warning_dismiss");
            assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("no_sonar_dismiss", false));

            // The supply falls below 11 V, then rises again
            assertTrue(waitFor("low_volt", true));
            // Waits for the warning to close again once the supply reading is back up.
            assertTrue(waitFor("low_volt", false));

            // The sounder is gone and the device is on another network: back to the connecting screen
            stub.close();
            host.command("wifi Harbour");
            assertTrue(host.screen(), host.await(ConnectingActivity.class, 10));
            // Returning after the sounder is lost skips detection, which the skip_detect extra
            // marks.
            assertTrue(host.top().getIntent().getBooleanExtra("skip_detect", false));
        } finally {
            // Runs even when an assertion fails; after the close above, destroy and waitFor return
            // at once on the exited process.
            stub.close();
        }
    }
}
