package com.selvirex.wi_fish.fragment;

import android.view.View;

import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.SounderStubProcess;
import com.selvirex.wi_fish.activity.SonarTraceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddWaypointTest {

    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void explore() throws Exception {
        try (SounderStubProcess stub = new SounderStubProcess()) {
            host.boot();
            for (int i = 0; i < 20 && !(host.top() instanceof SonarTraceActivity); i++) {
                host.command("wait 0.5");
            }
            host.command("wait 2");
            host.command("location 50.5 -3.25");
            View v = host.top().findViewById(R.id.sonar_view);
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            System.out.println("sonar " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight());
            v = host.top().findViewById(R.id.downvision_view);
            v.getLocationOnScreen(loc);
            System.out.println("down " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight());
            host.command("press " + (loc[0] + 20) + " " + (loc[1] + v.getHeight() / 2));
            System.out.println(host.screen());
            host.command("click trace_details_button");
            System.out.println(host.screen());
        }
    }
}
