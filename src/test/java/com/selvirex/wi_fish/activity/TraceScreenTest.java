package com.selvirex.wi_fish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.SounderStubProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceScreenTest {

    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void connectsThenShowsTheTrace() throws Exception {
        try (SounderStubProcess stub = new SounderStubProcess()) {
            host.boot();
            for (int i = 0; i < 20 && !(host.top() instanceof SonarTraceActivity); i++) {
                host.command("wait 0.5");
            }
            assertTrue(host.screen(), host.top() instanceof SonarTraceActivity);
            host.command("wait 2");
            assertTrue(host.screen(), host.screen().contains("ft"));
        }
    }
}
