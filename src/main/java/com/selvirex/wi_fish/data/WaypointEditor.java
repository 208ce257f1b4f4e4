/*
 * Each public method opens the shared WaypointStore and validates, either through check or on its
 * own. It then writes and closes the store in finally. Any WaypointException becomes a logged
 * warning and a false result. Writes made before the failure are not undone.
 */
package com.selvirex.wi_fish.data;

import android.content.Context;
import android.util.Log;

import com.selvirex.wi_fish.data.model.SyncState;
import com.selvirex.wi_fish.data.model.WaypointGroup;

/**
 * Applies waypoint edits through the WaypointStore under the waypoint rules: a valid name and
 * comment, and a name no other waypoint (not DELETED) has. Each call may follow the caller's own
 * store writes, so it stores only what is not stored yet and rewrites the rest. Every call says
 * whether the edit was applied.
 */
public class WaypointEditor {

    private static final String TAG = WaypointEditor.class.getSimpleName();

    private final Context context;

    public WaypointEditor(Context context) {
        // Only the application context is kept, so an editor held past an activity's life does not
        // hold that activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The name may be held by a DELETED waypoint, or by the row with this waypoint's own id, which
     * lets an update keep its name. For a new waypoint with id -1, any live waypoint of the same
     * name blocks it.
     */
    private void check(WaypointStore store, Waypoint waypoint) throws WaypointException {
        if (!Waypoint.isValidName(waypoint.getName())) {
            throw new WaypointException("Invalid name: " + waypoint.getName());
        }
        if (!Waypoint.isValidComment(waypoint.getComment())) {
            throw new WaypointException("Invalid comment: " + waypoint.getComment());
        }
        Waypoint sameName = null;
        try {
            sameName = store.getWaypointByName(waypoint.getName());
        } catch (WaypointException e) {
            /* The name is free */
        }
        if (sameName != null && !sameName.isRemoved() && sameName.getId() != waypoint.getId()) {
            throw new WaypointException("Name taken: " + waypoint.getName());
        }
    }

    /**
     * Stores a new waypoint and puts it into the group, when one is given.
     */
    public boolean addWaypoint(Waypoint waypoint, WaypointGroup group) {
        WaypointStore store = WaypointStore.open(context);
        try {
            check(store, waypoint);
            // A waypoint the caller has already stored is not inserted a second time. It only goes
            // through the check and the group step.
            if (waypoint.isNew()) {
                store.addWaypoint(waypoint);
            }
            if (group != null) {
                // The group must already be stored. If it is not, false comes back although the
                // insert above has already happened.
                store.addToGroup(waypoint, group.getName());
            }
            return true;
        } catch (WaypointException e) {
            Log.w(TAG, "addWaypoint: " + e.getMessage());
            return false;
        } finally {
            store.close();
        }
    }

    /**
     * Rewrites a stored waypoint, a SYNCHRONIZED one becoming MODIFIED. A new group moves it there;
     * an old group without a new one takes it out of its group; with neither it stays where it is.
     */
    public boolean updateWaypoint(Waypoint waypoint, WaypointGroup oldGroup, WaypointGroup newGroup) {
        WaypointStore store = WaypointStore.open(context);
        try {
            check(store, waypoint);
            // The state is changed on the object before the write, and it stays changed even when
            // the method then returns false.
            if (waypoint.getSyncState() == SyncState.SYNCHRONIZED) {
                waypoint.setSyncState(SyncState.MODIFIED);
            }
            // addToGroup also sets groupGuid on the object. The full-row updateWaypoint below
            // writes that value again and then notifies the listeners. For an unsaved waypoint,
            // updateWaypoint throws and false comes back.
            if (newGroup != null) {
                store.addToGroup(waypoint, newGroup.getName());
            } else if (oldGroup != null) {
                store.removeFromGroup(waypoint);
            }
            store.updateWaypoint(waypoint);
            return true;
        } catch (WaypointException e) {
            Log.w(TAG, "updateWaypoint: " + e.getMessage());
            return false;
        } finally {
            store.close();
        }
    }

    /**
     * Stores the group unless one of that name is stored, then moves the waypoint into it when one
     * is given.
     */
    public boolean addGroup(WaypointGroup group, Waypoint waypoint) {
        // Group names follow the same pattern and blank rule as waypoint names.
        if (!Waypoint.isValidName(group.getName())) {
            Log.w(TAG, "addGroup: invalid name " + group.getName());
            return false;
        }
        WaypointStore store = WaypointStore.open(context);
        try {
            try {
                // A stored group with the same name is reused. The passed group's GUID is then
                // never stored, and the waypoint joins the stored group, because addToGroup looks
                // the group up by name.
                store.getGroupByName(group.getName());
            } catch (WaypointException e) {
                store.addGroup(group);
            }
            // An unsaved waypoint has no row to move, so it is left out.
            if (waypoint != null && !waypoint.isNew()) {
                store.addToGroup(waypoint, group.getName());
            }
            return true;
        } catch (WaypointException e) {
            Log.w(TAG, "addGroup: " + e.getMessage());
            return false;
        } finally {
            store.close();
        }
    }

    /**
     * Writes the waypoint as it stands, its sync state included (DELETED after a delete), into
     * the group when one is given, and tells the store's listeners.
     */
    public boolean notifyWaypoint(Waypoint waypoint, WaypointGroup group) {
        // No check runs here, so the waypoint is written as it is, even with a name that a live
        // waypoint now holds. An unsaved waypoint makes updateWaypoint throw, and false comes
        // back.
        WaypointStore store = WaypointStore.open(context);
        try {
            if (group != null) {
                store.addToGroup(waypoint, group.getName());
            }
            store.updateWaypoint(waypoint);
            return true;
        } catch (WaypointException e) {
            Log.w(TAG, "notifyWaypoint: " + e.getMessage());
            return false;
        } finally {
            store.close();
        }
    }
}
