/*
 * Names the two kinds of waypoint group a WaypointGroup carries.
 */
package com.selvirex.wi_fish.data.model;

/**
 * GROUP is a group the user made; DEFAULT is the one group new waypoints go to when added
 * without a choice.
 */
public enum GroupType {
    DEFAULT,
    GROUP
}
