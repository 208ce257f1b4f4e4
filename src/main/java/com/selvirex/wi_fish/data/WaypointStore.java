/*
 * Stores waypoints and groups in two SQLite tables behind one instance, which open() creates and
 * counts. Every write that changes a waypoint row calls notifyChanged. That reloads the
 * non-DELETED waypoints for each listener and hands every registered adapter a fresh list cursor.
 * Group writes and setGroup change rows without notifying. Waypoints link to groups only through
 * the GROUP_GUID text. The selected waypoint is shared in memory and never stored.
 */
package com.selvirex.wi_fish.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.CursorAdapter;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.data.model.GroupType;
import com.selvirex.wi_fish.data.model.SyncState;
import com.selvirex.wi_fish.data.model.WaypointGroup;
import com.selvirex.wi_fish.data.model.WaypointListener;
import com.selvirex.wi_fish.data.model.WaypointSymbol;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The waypoints and their groups in an SQLite database. One store is shared by everyone who opens
 * it, so its listeners and registered adapters hear of every change; each open() is paired with a
 * close(), and the database closes with the last one. A waypoint marked DELETED stays stored
 * (hidden from lists) until deleteWaypoint removes it.
 */
public class WaypointStore {

    private static final String DATABASE = "waypoints.db";
    private static final int VERSION = 1;
    private static final String WAYPOINTS = "waypoints";
    private static final String GROUPS = "groups";
    /**
     * The order of these columns fixes the indexes readWaypoint reads, from 0 for _id to 10 for
     * GROUP_GUID, so the two must change together.
     */
    private static final String WAYPOINT_COLUMNS =
            "_id, TYPE, NAME, LATITUDE, LONGITUDE, DEPTH, TEMPERATURE, COMMENT, TIMESTAMP, SYNC_STATE, GROUP_GUID";

    private static WaypointStore instance;
    /**
     * Counts the open() calls not yet closed. The class lock guards it together with instance.
     */
    private static int openCount;

    private final Context context;
    private final SQLiteOpenHelper helper;
    private final CopyOnWriteArrayList<WaypointListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CursorAdapter> adapters = new CopyOnWriteArrayList<>();
    /**
     * The selection lives only in memory. It is shared by every holder of the store and lost when
     * the process ends.
     */
    private volatile Waypoint selectedWaypoint;

    private WaypointStore(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, DATABASE, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // TYPE holds the WaypointSymbol ordinal and SYNC_STATE holds the SyncState name.
                // GROUP_GUID matches groups.GUID by value only, without a foreign key.
                db.execSQL("CREATE TABLE " + WAYPOINTS + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "TYPE INTEGER NOT NULL, "
                        + "NAME TEXT NOT NULL, "
                        + "LATITUDE REAL NOT NULL, "
                        + "LONGITUDE REAL NOT NULL, "
                        + "DEPTH REAL, "
                        + "TEMPERATURE INTEGER, "
                        + "COMMENT TEXT, "
                        + "TIMESTAMP INTEGER NOT NULL, "
                        + "SYNC_STATE TEXT NOT NULL, "
                        + "GROUP_GUID TEXT)");
                // The UNIQUE constraints make an insert with a repeated GUID or name fail, and
                // addGroup turns that failure into an exception.
                db.execSQL("CREATE TABLE " + GROUPS + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "GUID TEXT NOT NULL UNIQUE, "
                        + "NAME TEXT NOT NULL UNIQUE, "
                        + "TYPE TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Every call counts, the first one included, so each open() needs its own close().
     */
    public static synchronized WaypointStore open(Context context) {
        if (instance == null) {
            instance = new WaypointStore(context.getApplicationContext());
        }
        ++openCount;
        return instance;
    }

    /**
     * The last close drops the registered adapters and closes the database; a later call on the
     * store opens it again.
     */
    public void close() {
        synchronized (WaypointStore.class) {
            // The openCount > 0 test makes an extra close() do nothing instead of driving the
            // count below zero. Listeners stay registered through the last close.
            if (openCount > 0 && --openCount == 0) {
                adapters.clear();
                helper.close();
            }
        }
    }

    private SQLiteDatabase db() {
        // The helper caches the open database and opens it again after helper.close(). The file
        // and its tables are created on the first call.
        return helper.getWritableDatabase();
    }

    /* Listeners and adapters */

    /**
     * The listener gets the current waypoints at once, then every change.
     */
    public void addListener(WaypointListener listener) {
        listeners.add(listener);
        // The load runs on the calling thread. Adding the same listener twice registers it twice,
        // and it is then called twice for every change.
        listener.onWaypointsLoaded(loadWaypoints());
    }

    public void removeListener(WaypointListener listener) {
        listeners.remove(listener);
    }

    /**
     * The adapter is handed a fresh getWaypointsCursor() after every change.
     */
    public void registerAdapter(CursorAdapter adapter) {
        // A duplicate registration gets two cursors for each change. All adapters are dropped at
        // the last close().
        adapters.add(adapter);
    }

    private void notifyChanged(long id, SyncState state) {
        // With no listeners the reload query is skipped. Each listener gets onWaypointChanged
        // first and then its own copy of the list, so one listener changing its list cannot affect
        // another.
        if (!listeners.isEmpty()) {
            List<Waypoint> waypoints = loadWaypoints();
            for (WaypointListener listener : listeners) {
                listener.onWaypointChanged(id, state);
                listener.onWaypointsLoaded(new ArrayList<>(waypoints));
            }
        }
        for (CursorAdapter adapter : adapters) {
            // CursorAdapter.changeCursor closes the adapter's previous cursor, so each adapter
            // holds only the newest one.
            adapter.changeCursor(getWaypointsCursor());
        }
    }

    /**
     * Tells the listeners and adapters about the waypoint's present state.
     */
    void notifyWaypoint(Waypoint waypoint) {
        // Only notifies and writes nothing, so the listeners see the object's id and state even
        // when the stored row differs.
        notifyChanged(waypoint.getId(), waypoint.getSyncState());
    }

    /* Selection */

    public Waypoint getSelectedWaypoint() {
        return selectedWaypoint;
    }

    public void setSelectedWaypoint(Waypoint waypoint) {
        selectedWaypoint = waypoint;
    }

    /* Waypoints */

    /**
     * The waypoints that are not DELETED, by name, with the columns the waypoint list binds. DEPTH
     * comes as whole metres; the coordinates come as text, since a cursor gives a REAL's text with
     * six digits only (12.508333 as 12.5083).
     */
    public Cursor getWaypointsCursor() {
        // The _id column is required by CursorAdapter. The caller owns the returned cursor and
        // must close it. CAST AS INTEGER truncates a depth of 4.7 m to 4. NOCASE sorting puts
        // "alpha" before "Beta".
        return db().rawQuery("SELECT _id, TYPE, NAME, CAST(LATITUDE AS TEXT) AS LATITUDE, CAST(LONGITUDE AS TEXT) AS LONGITUDE, "
                + "CAST(DEPTH AS INTEGER) AS DEPTH, TEMPERATURE, COMMENT FROM " + WAYPOINTS
                + " WHERE SYNC_STATE != ? ORDER BY NAME COLLATE NOCASE",
                new String[]{SyncState.DELETED.name()});
    }

    /**
     * The list is in insertion order by _id, and DELETED rows are left out.
     */
    private List<Waypoint> loadWaypoints() {
        return queryWaypoints("SYNC_STATE != ?", SyncState.DELETED.name());
    }

    /**
     * The where text is spliced into the SQL and comes only from this class. The values are bound
     * through args.
     */
    private List<Waypoint> queryWaypoints(String where, String... args) {
        ArrayList<Waypoint> result = new ArrayList<>();
        Cursor cursor = db().rawQuery("SELECT " + WAYPOINT_COLUMNS + " FROM " + WAYPOINTS
                + " WHERE " + where + " ORDER BY _id", args);
        try {
            while (cursor.moveToNext()) {
                result.add(readWaypoint(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static Waypoint readWaypoint(Cursor cursor) {
        Waypoint waypoint = new Waypoint();
        waypoint.id = cursor.getLong(0);
        WaypointSymbol[] symbols = WaypointSymbol.values();
        int type = cursor.getInt(1);
        // A TYPE outside the enum's range, for instance 7 when WaypointSymbol has five values,
        // falls back to RED_CROSS and does not throw.
        waypoint.symbol = type >= 0 && type < symbols.length ? symbols[type] : WaypointSymbol.RED_CROSS;
        waypoint.name = cursor.getString(2);
        waypoint.latitude = cursor.getDouble(3);
        waypoint.longitude = cursor.getDouble(4);
        waypoint.depth = cursor.getFloat(5);
        waypoint.temperature = cursor.getInt(6);
        waypoint.comment = cursor.isNull(7) ? "" : cursor.getString(7);
        waypoint.timestamp = cursor.getLong(8);
        // An unknown SYNC_STATE text makes valueOf throw IllegalArgumentException.
        waypoint.syncState = SyncState.valueOf(cursor.getString(9));
        waypoint.groupGuid = cursor.isNull(10) ? null : cursor.getString(10);
        return waypoint;
    }

    /**
     * _id is left out, so an insert gets a fresh AUTOINCREMENT id and an update leaves the id as
     * it is. TYPE stores the ordinal, so reordering WaypointSymbol changes what the stored rows
     * mean.
     */
    private static ContentValues toValues(Waypoint waypoint) {
        ContentValues values = new ContentValues();
        values.put("TYPE", waypoint.symbol.ordinal());
        values.put("NAME", waypoint.name);
        values.put("LATITUDE", waypoint.latitude);
        values.put("LONGITUDE", waypoint.longitude);
        values.put("DEPTH", waypoint.depth);
        values.put("TEMPERATURE", waypoint.temperature);
        values.put("COMMENT", waypoint.comment);
        values.put("TIMESTAMP", waypoint.timestamp);
        values.put("SYNC_STATE", waypoint.syncState.name());
        values.put("GROUP_GUID", waypoint.groupGuid);
        return values;
    }

    public Waypoint getWaypointById(long id) throws WaypointException {
        // DELETED rows are found here too.
        List<Waypoint> found = queryWaypoints("_id = ?", String.valueOf(id));
        if (found.isEmpty()) {
            throw new WaypointException("No waypoint with id " + id);
        }
        return found.get(0);
    }

    /**
     * A waypoint that is not DELETED comes before a DELETED one of the same name.
     */
    public Waypoint getWaypointByName(String name) throws WaypointException {
        Waypoint result = null;
        for (Waypoint waypoint : queryWaypoints("NAME = ?", name)) {
            // Rows arrive by _id. The first row stays unless it is DELETED and a later one is not.
            // Rows id 3 DELETED and id 5 ADDED give id 5, and two live rows give the lower id.
            if (result == null || (result.isRemoved() && !waypoint.isRemoved())) {
                result = waypoint;
            }
        }
        if (result == null) {
            throw new WaypointException("No waypoint named " + name);
        }
        return result;
    }

    /**
     * Stores a new waypoint and gives it its id.
     */
    public void addWaypoint(Waypoint waypoint) throws WaypointException {
        // A waypoint that already has an id is rejected, so the same object never gets a second
        // row.
        if (!waypoint.isNew()) {
            throw new WaypointException("Waypoint " + waypoint.getId() + " is already stored");
        }
        long id = db().insert(WAYPOINTS, null, toValues(waypoint));
        // SQLiteDatabase.insert returns -1 on failure, and the waypoint then keeps id -1.
        if (id < 0) {
            throw new WaypointException("Could not store waypoint " + waypoint.getName());
        }
        waypoint.id = id;
        notifyChanged(id, waypoint.getSyncState());
    }

    public void updateWaypoint(Waypoint waypoint) throws WaypointException {
        // The short-circuit means an unsaved waypoint never reaches the database. An update that
        // touches zero rows means the row is gone, for example after deleteWaypoint.
        if (waypoint.isNew()
                || db().update(WAYPOINTS, toValues(waypoint), "_id = ?",
                        new String[]{String.valueOf(waypoint.getId())}) == 0) {
            throw new WaypointException("Waypoint " + waypoint.getId() + " is not stored");
        }
        notifyChanged(waypoint.getId(), waypoint.getSyncState());
    }

    /**
     * Removes the waypoint's row for good.
     */
    public void deleteWaypoint(Waypoint waypoint) {
        // Listeners hear of the deletion only when a row was actually removed, and they get the
        // DELETED state. The object keeps its id, so isNew stays false.
        if (db().delete(WAYPOINTS, "_id = ?", new String[]{String.valueOf(waypoint.getId())}) > 0) {
            notifyChanged(waypoint.getId(), SyncState.DELETED);
        }
    }

    /* Groups */

    public ArrayList<String> getGroupNames() {
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = db().rawQuery("SELECT NAME FROM " + GROUPS + " ORDER BY NAME COLLATE NOCASE", null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    private WaypointGroup findGroup(String column, String value) {
        // column is always a column name from this class. Only the first matching row is used.
        Cursor cursor = db().rawQuery("SELECT NAME, TYPE, GUID FROM " + GROUPS + " WHERE " + column + " = ?",
                new String[]{value});
        try {
            return cursor.moveToFirst()
                    ? new WaypointGroup(cursor.getString(0), GroupType.valueOf(cursor.getString(1)), cursor.getString(2))
                    : null;
        } finally {
            cursor.close();
        }
    }

    public WaypointGroup getGroupByName(String name) throws WaypointException {
        WaypointGroup group = findGroup("NAME", name);
        if (group == null) {
            throw new WaypointException("No group named " + name);
        }
        return group;
    }

    /**
     * The waypoint's group, or null when it is in none.
     */
    public WaypointGroup getGroupOf(Waypoint waypoint) throws WaypointException {
        String guid = waypoint.getGroupGuid();
        // A null GUID means the waypoint is in no group. A GUID with no group row throws instead.
        if (guid == null) {
            return null;
        }
        WaypointGroup group = findGroup("GUID", guid);
        if (group == null) {
            throw new WaypointException("Group " + guid + " of waypoint " + waypoint.getName() + " is gone");
        }
        return group;
    }

    public void addGroup(WaypointGroup group) throws WaypointException {
        // The name is tested first, and a clashing GUID is caught by the UNIQUE constraint when
        // the row is inserted.
        if (findGroup("NAME", group.getName()) != null) {
            throw new WaypointException("Group " + group.getName() + " exists");
        }
        ContentValues values = new ContentValues();
        values.put("GUID", group.getGuid());
        values.put("NAME", group.getName());
        values.put("TYPE", group.getType().name());
        if (db().insert(GROUPS, null, values) < 0) {
            throw new WaypointException("Could not store group " + group.getName());
        }
    }

    private void setGroup(Waypoint waypoint, String guid) {
        waypoint.groupGuid = guid;
        // The field is always set. The column is written only for a stored waypoint, and no
        // listener or adapter is told.
        if (!waypoint.isNew()) {
            ContentValues values = new ContentValues();
            values.put("GROUP_GUID", guid);
            db().update(WAYPOINTS, values, "_id = ?", new String[]{String.valueOf(waypoint.getId())});
        }
    }

    /**
     * Moves the waypoint into the named group, which must exist.
     */
    public WaypointGroup addToGroup(Waypoint waypoint, String groupName) throws WaypointException {
        // Throws when no group has that name, and the waypoint is then left unchanged.
        WaypointGroup group = getGroupByName(groupName);
        setGroup(waypoint, group.getGuid());
        return group;
    }

    /**
     * Moves the waypoint into the DEFAULT group, made on first use.
     */
    public WaypointGroup addToDefaultGroup(Waypoint waypoint) throws WaypointException {
        // The first group of type DEFAULT is used. When a group of another type already has the
        // default name, addGroup throws.
        WaypointGroup group = findGroup("TYPE", GroupType.DEFAULT.name());
        if (group == null) {
            group = new WaypointGroup(context.getString(R.string.waypoint_default_group), GroupType.DEFAULT);
            addGroup(group);
        }
        setGroup(waypoint, group.getGuid());
        return group;
    }

    public void removeFromGroup(Waypoint waypoint) {
        // Clears both the field and, for a stored waypoint, the column, without notifying.
        setGroup(waypoint, null);
    }
}
