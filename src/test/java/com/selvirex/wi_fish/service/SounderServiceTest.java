/*
 * Starts SounderService through a Robolectric controller, takes its SounderControl from the
 * LocalBinder and records a copy of every Message it posts to a main-looper Handler. waitFor polls
 * with short sleeps and idles the main looper so posted messages are delivered, and tests look for
 * events by their what codes. The connection test runs against a SounderStubProcess; the other two
 * expect failure reports without one.
 */
package com.selvirex.wi_fish.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvirex.wi_fish.SounderStubProcess;
import com.selvirex.wi_fish.history.History;
import com.selvirex.wi_fish.messages.SystemSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SounderServiceTest {

    private final List<Message> events = new ArrayList<>();
    private ServiceController<SounderService> controller;
    private SounderControl service;

    @Before
    public void bind() {
        // Set before the service is created.
        System.setProperty("wifish.interface.octet", "127");
        controller = Robolectric.buildService(SounderService.class).create();
        service = ((LocalBinder) controller.get().onBind(new Intent())).getService();
        // Message.obtain copies each message, because the looper recycles the original once the
        // handler returns.
        service.setHandler(new Handler(Looper.getMainLooper(), msg -> events.add(Message.obtain(msg))));
    }

    @After
    public void unbind() {
        controller.destroy();
        // Destroying the service must also shut down its executor.
        assertTrue("pool ended", controller.get().executor.isShutdown());
    }

    private boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Checks up to seconds·10 times, 100 ms apart, idling the main looper after each sleep so
        // queued handler messages run; the final check covers a condition met on the last idle.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private boolean hasEvent(int what) {
        return events.stream().anyMatch(m -> m.what == what);
    }

    @Test
    public void connectsToTheSounderAndTracesBothChannels() throws Exception {
        // Try-with-resources stops the stub process even when an assertion fails.
        try (SounderStubProcess stub = new SounderStubProcess("--segment", "256", "--bottom", "400,1200")) {
            History sonar = service.getSonarHistory();
            History downvision = service.getDownvisionHistory();
            service.connect();
            assertTrue("connected", waitFor(() -> hasEvent(10), 20));
            // Expects an event with what 2 whose arg1 equals that of the first recorded event.
            assertTrue(events.stream().anyMatch(m -> m.what == 2 && m.arg1 == events.get(0).arg1));

            service.startTrace();
            assertTrue("pings", waitFor(() -> sonar.getBlocks().size() > 0 && downvision.getBlocks().size() > 0, 20));
            assertTrue("bottom depth", waitFor(() -> events.stream().anyMatch(m -> m.what == 104 && m.arg1 >= 400 && m.arg1 <= 1200), 10));

            // A settings change goes to the sounder and comes back with its next settings message
            SystemSettings settings = service.getSystemSettings();
            // Picks a value different from the current one, 60 if it is 50 and 50 otherwise, so
            // the echo shows the change made the round trip.
            int offset = settings.getTransducerOffset() == 50 ? 60 : 50;
            settings.setTransducerOffset(offset);
            service.sendSystemSettings();
            assertTrue("settings echoed", waitFor(() -> hasEvent(102) && service.getSystemSettings().getTransducerOffset() == offset, 10));
        }
    }

    @Test
    public void failsWhenNothingAnswers() throws Exception {
        service.connect();
        assertTrue(waitFor(() -> hasEvent(11), 25));
        // The last event must not be a connect success.
        assertNotEquals(10, events.get(events.size() - 1).what);
    }

    @Test
    public void aCanceledConnectReportsOneFailure() {
        // The interrupt flag is set before run so the task starts as cancelled; Thread.interrupted
        // clears it again so later sleeps in the test thread are not cut short.
        Thread.currentThread().interrupt();
        new ConnectTask(controller.get()).run();
        Thread.interrupted();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one failure event, not one per step.
        assertEquals(1, events.stream().filter(m -> m.what == 11).count());
    }
}
