/*
 * Holds a group's name, kind and GUID, all final, so a group is never changed in place.
 */
package com.selvirex.wi_fish.data.model;

import java.util.UUID;

/**
 * A named group of waypoints. The GUID is what a waypoint row refers to.
 */
public class WaypointGroup {

    private final String name;
    private final GroupType type;
    private final String guid;

    public WaypointGroup(String name, GroupType type) {
        // A new group gets a random UUID string; the three-argument constructor keeps a stored
        // GUID instead.
        this(name, type, UUID.randomUUID().toString());
    }

    public WaypointGroup(String name, GroupType type, String guid) {
        this.name = name;
        this.type = type;
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public GroupType getType() {
        return type;
    }

    public String getGuid() {
        return guid;
    }
}
