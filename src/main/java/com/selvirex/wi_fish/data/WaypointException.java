/*
 * Checked exception of the data classes; WaypointEditor logs it and returns false.
 */
package com.selvirex.wi_fish.data;

/**
 * A waypoint or group that cannot be made, found or stored.
 */
public class WaypointException extends Exception {

    public WaypointException(String message) {
        super(message);
    }
}
