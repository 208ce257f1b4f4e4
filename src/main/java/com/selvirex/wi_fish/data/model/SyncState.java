/*
 * Tracks a stored waypoint's synchronization state; WaypointListener.onWaypointChanged reports it
 * with each single change.
 */
package com.selvirex.wi_fish.data.model;

/**
 * Where a stored waypoint stands in its life: ADDED until first synchronized, SYNCHRONIZED, then
 * MODIFIED after an edit; DELETED keeps the row until it is removed for good.
 */
public enum SyncState {
    ADDED,
    SYNCHRONIZED,
    MODIFIED,
    DELETED
}
