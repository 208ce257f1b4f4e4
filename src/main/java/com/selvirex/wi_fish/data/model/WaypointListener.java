/*
 * Callback interface through which the waypoint store pushes its whole contents and each
 * per-waypoint change to an observer.
 */
package com.selvirex.wi_fish.data.model;

import com.selvirex.wi_fish.data.Waypoint;

import java.util.List;

/**
 * Told by the WaypointStore about its waypoints: the whole list when registered and after each
 * change, and each single change with the waypoint's sync state.
 */
public interface WaypointListener {

    /**
     * id names the changed waypoint's row.
     */
    void onWaypointChanged(long id, SyncState state);

    /**
     * Receives every waypoint that is not DELETED.
     */
    void onWaypointsLoaded(List<Waypoint> waypoints);
}
