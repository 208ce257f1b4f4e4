/*
 * Robolectric tests of the live trace screen and the connecting screen, run against one sounder
 * stub process that the whole class shares. Each test boots the app through AppHost and drives it
 * with text commands and waits. It then checks views, the service's histories and settings,
 * preferences and files. The last test replaces the service's handler so that only chosen messages
 * reach the activity, and it feeds the activity readings by hand.
 */
package com.selvirex.wi_fish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.SounderStubProcess;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.view.TraceView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class TraceScreenTest {

    /**
     * Started once before all tests and stopped after them, so every test sees the same running
     * sounder.
     */
    private static SounderStubProcess stub;
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startSounder() throws Exception {
        stub = new SounderStubProcess("--rate", "50");
    }

    @AfterClass
    public static void stopSounder() throws Exception {
        stub.close();
    }

    @After
    public void close() {
        // Ends the app after each test while the shared stub keeps running.
        host.close();
    }

    /** Starts the app as a person would and waits for the trace screen. */
    private SonarTraceActivity openTrace() throws Exception {
        host.boot();
        assertTrue(host.screen(), host.await(SonarTraceActivity.class, 15));
        // Extra time so that pings have arrived before the caller checks the trace.
        host.command("wait 1.5");
        return (SonarTraceActivity) host.top();
    }

    private static String text(SonarTraceActivity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(((TextView) activity.findViewById(id)).getText());
        }
        return text.toString();
    }

    @Test
    public void connectsAndTracesLive() throws Exception {
        SonarTraceActivity activity = openTrace();
        assertTrue(host.service().getSonarHistory().getBlocks().size() > 0);
        assertTrue(host.service().getDownvisionHistory().getBlocks().size() > 0);
        // Depth is built from three text views: digits, one decimal and the ft unit.
        assertTrue(text(activity, R.id.bottom, R.id.bottom_frac, R.id.bottom_unit).matches("\\d+\\.\\dft"));
        assertTrue(text(activity, R.id.water_temp, R.id.water_temp_frac).matches("\\d+\\.\\d"));

        // The simulator setting comes back from the sounder and the label blinks
        SystemSettings settings = host.service().getSystemSettings();
        // Mode 2 is set on the service's own settings object and sent. The test passes only once
        // the sounder's echo makes the sim label visible.
        settings.setMode((byte) 2);
        host.service().sendSystemSettings();
        View blink = activity.findViewById(R.id.sim_blink);
        boolean shown = false;
        // The loop starts at 1, so resends fall on i = 5, 10 and 15, with up to 19 half-second
        // waits.
        for (int i = 1; i < 20 && !shown; i++) {
            if (i % 5 == 0) {
                // UDP may drop the echo while the trace is busy: the settings are sent again
                host.service().sendSystemSettings();
            }
            host.command("wait 0.5");
            shown = blink.getVisibility() == View.VISIBLE;
        }
        assertTrue(shown);
    }

    @Test
    public void connectionFailedShowsRetryLinksAndSlideshow() throws Exception {
        // Opens the connecting screen directly with skip_detect set, so the failed-connection view
        // is showing at once.
        host.boot("ConnectingActivity", "skip_detect=bool:true");
        ConnectingActivity activity = (ConnectingActivity) host.top();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_failed_ui).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_button).getVisibility());
        assertTrue(host.screen().contains("<unknown ssid>"));
        host.command("click wifish_link");
        host.command("click dragonfly_link");
        host.command("click find_out_button");
        // One entry for each link clicked above.
        assertEquals(3, host.viewed.size());

        // Thirty idle seconds on the main looper with no input bring up the slideshow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.step(100);
        assertTrue(host.top() instanceof SlideshowActivity);
        // paused (here by a rotation), the slideshow ends its timer thread; the resumed one has its own
        ScheduledExecutorService timer = ReflectionHelpers.getField(host.top(), "executor");
        host.command("rotate");
        assertTrue(timer.isShutdown());
        // A tap leaves the slideshow for the connecting screen, and back from there makes the
        // service stop itself.
        host.command("tap 50 50");
        assertTrue(host.top() instanceof ConnectingActivity);
        host.command("back");
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
    }

    @Test
    public void historyPausesResumesAndSurvivesRotation() throws Exception {
        openTrace();
        host.command("click action_bar_pause");
        SonarTraceActivity activity = (SonarTraceActivity) host.top();
        assertTrue(activity.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_scroll).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fastforward).getVisibility());

        // The paused state carries over to the recreated activity, and fast-forward then resumes
        // it.
        host.command("rotate");
        activity = (SonarTraceActivity) host.top();
        assertTrue(activity.isPaused());
        host.command("click fastforward");
        assertFalse(activity.isPaused());

        // A sideways drag on the trace goes back in history, once it holds more than a screen
        host.command("wait 6");
        View trace = activity.findViewById(R.id.downvision_view);
        int[] at = new int[2];
        trace.getLocationInWindow(at);
        int y = at[1] + trace.getHeight() / 2;
        // A left-to-right drag along the trace's middle row, 20 pixels in from each edge.
        host.command("swipe " + (at[0] + 20) + " " + y + " " + (at[0] + trace.getWidth() - 20) + " " + y);
        assertTrue(activity.isPaused());
        // A trace point's details, or the add-waypoint dialog from them, closed again leave the
        // trace paused as the user left it
        host.command("location 50.5 -3.25");
        // A long press 20 pixels in from the trace's left edge opens that point's details.
        host.command("press " + (at[0] + 20) + " " + y);
        assertTrue(host.screen(), host.screen().contains("dialog trace_point_details"));
        host.command("back");
        assertTrue(activity.isPaused());
        host.command("press " + (at[0] + 20) + " " + y);
        // From the details, the add-waypoint dialog is opened and then cancelled.
        host.command("click trace_details_button");
        host.command("click add_waypoint_cancel");
        assertTrue(activity.isPaused());

        // The shown column stays between one screen after the history start and the newest ping
        TraceView view = (TraceView) trace;
        long start = host.service().getDownvisionHistory().getStartTime();
        // Asking for the history start gives the start plus one window width, the lowest column
        // that can be shown.
        assertEquals(start + view.getTraceWindowWidth(), view.scrollToColumn(start));
        long newest = view.getLastColumn();
        // A column past the newest is held no later than the last column, which is read again
        // because pings keep arriving.
        long column = view.scrollToColumn(newest + 1000);
        assertTrue(column >= newest && column <= view.getLastColumn());
    }

    @Test
    public void viewSwitcherAndSnapshot() throws Exception {
        SonarTraceActivity activity = openTrace();
        host.command("click action_bar_view_switcher");
        GridView grid = (GridView) host.top().getFragmentManager().findFragmentByTag("view_switcher_dialog")
                .getView().findViewById(R.id.gridview);
        // The first grid item stores view configuration 2, which shows both the sonar and
        // downvision views.
        grid.performItemClick(null, 0, 0);
        host.command("wait 0.2");
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("view_configuration", -1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sonar_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downvision_view).getVisibility());
        host.command("click action_bar_snapshot");
        host.command("wait 1");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WiFish/snapshots");
        String[] files = dir.list();
        // Exactly one JPEG is expected, so the directory must hold no earlier snapshot when this
        // test starts.
        assertTrue(files != null && files.length == 1 && files[0].endsWith(".jpg"));

        // 1 hides the downvision view; 0 hides the sonar view and shows downvision; 3 is refused
        // with IllegalArgumentException.
        activity.setViewConfiguration(1);
        assertEquals(View.GONE, activity.findViewById(R.id.downvision_view).getVisibility());
        activity.setViewConfiguration(0);
        assertEquals(View.GONE, activity.findViewById(R.id.sonar_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downvision_view).getVisibility());
        assertThrows(IllegalArgumentException.class, () -> activity.setViewConfiguration(3));

    }

    @Test
    public void bottomDepthAndTemperatureFormatPerUnit() throws Exception {
        SonarTraceActivity activity = openTrace();
        // The sounder's own readings are kept away; the bottom timeout still reaches the screen
        host.service().setHandler(new Handler(Looper.getMainLooper(), m -> m.what == 105 && activity.handleMessage(m)));
        activity.handleMessage(Message.obtain(null, 110, (byte) 0));
        Thread.sleep(1100);
        // 500 shows as 5.0 m at unit 1, 16.4 ft at unit 0 and 2.7 fm at unit 2: 5 × 3.28 ≈ 16.4
        // and 5 ÷ 1.83 ≈ 2.7.
        activity.handleMessage(Message.obtain(null, 104, 500, 0));
        assertEquals("16.4ft", text(activity, R.id.bottom, R.id.bottom_frac, R.id.bottom_unit));
        activity.handleMessage(Message.obtain(null, 110, (byte) 1));
        assertEquals("5.0m", text(activity, R.id.bottom, R.id.bottom_frac, R.id.bottom_unit));
        activity.handleMessage(Message.obtain(null, 110, (byte) 2));
        assertEquals("2.7fm", text(activity, R.id.bottom, R.id.bottom_frac, R.id.bottom_unit));

        // No bottom: dashes after six seconds
        Thread.sleep(1100);
        activity.handleMessage(Message.obtain(null, 104, Integer.MIN_VALUE, 0));
        // A missing bottom leaves the last depth in place until the timeout runs out.
        assertEquals("2.7fm", text(activity, R.id.bottom, R.id.bottom_frac, R.id.bottom_unit));
        Thread.sleep(6200);
        // Runs the main looper's pending work so the timeout's update reaches the views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("--.-", text(activity, R.id.bottom, R.id.bottom_frac));

        short hundredths = host.service().getEnvironmentMessage().getWaterTemperature();
        // Truncates to tenths: 1537 gives 15 + 3/10 = 15.3, and -1537 gives -15 - 0.3.
        float celsius = hundredths / 100 + (hundredths % 100 / 10) / 10f;
        // TRUE shows Celsius and FALSE Fahrenheit, each applied by the refresh message sent after
        // it; 15.3 °C becomes 59.5.
        activity.handleMessage(Message.obtain(null, 111, Boolean.TRUE));
        activity.handleMessage(Message.obtain(null, 103));
        assertEquals(String.format("%.1f", celsius), text(activity, R.id.water_temp, R.id.water_temp_frac));
        activity.handleMessage(Message.obtain(null, 111, Boolean.FALSE));
        activity.handleMessage(Message.obtain(null, 103));
        assertEquals(String.format("%.1f", celsius * 9 / 5 + 32), text(activity, R.id.water_temp, R.id.water_temp_frac));
    }
}
