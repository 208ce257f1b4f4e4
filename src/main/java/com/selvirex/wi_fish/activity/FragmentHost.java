/*
 * Contract for the activity that switches between full-screen views by GestureContainer.ScreenId
 * and reports the current one.
 */
package com.selvirex.wi_fish.activity;

import android.app.Activity;

import com.selvirex.wi_fish.view.GestureContainer;

/**
 * An activity that shows one of the full-screen views (map, camera preview, waypoint list).
 */
public interface FragmentHost {

    Activity getHostActivity();

    void showView(GestureContainer.ScreenId view);

    GestureContainer.ScreenId getCurrentView();
}
