/*
 * Holds one waypoint's name, symbol, position, depth, temperature, comment, sync state and group
 * GUID, and formats them for display. The public constructor and setters enforce the name and
 * symbol rules by throwing WaypointException. WaypointStore fills the package-private fields
 * directly when it reads rows and sets the id on insert. Equality and hashing follow that id, so
 * they change once the waypoint has been stored.
 */
package com.selvirex.wi_fish.data;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.data.model.SyncState;
import com.selvirex.wi_fish.data.model.WaypointSymbol;

import java.util.Locale;

/**
 * One waypoint. The id is -1 until the WaypointStore has saved it. Depth is in metres, temperature
 * in hundredths of a kelvin and the timestamp in seconds.
 */
public class Waypoint {

    /**
     * Letters, digits, space and " % & ( ) - = _ + ' , . ? < > / @, as the add dialog checks.
     */
    static final String TEXT_PATTERN = "[a-zA-Z0-9 \"%&()\\-=_\\+',.?<>/@]*";

    long id = -1;
    String name;
    WaypointSymbol symbol;
    double longitude;
    double latitude;
    float depth;
    int temperature;
    /**
     * The comment is never null when set through setComment, which turns null into an empty
     * string.
     */
    String comment = "";
    long timestamp;
    /**
     * A new waypoint starts as ADDED. WaypointEditor moves SYNCHRONIZED to MODIFIED on edit, and a
     * deleted waypoint is marked DELETED.
     */
    SyncState syncState = SyncState.ADDED;
    /**
     * Null means the waypoint is in no group. WaypointStore's setGroup is the only code that sets
     * it.
     */
    String groupGuid;

    /**
     * Used by WaypointStore.readWaypoint, which fills every field itself without any validation.
     */
    Waypoint() {
    }

    public Waypoint(String name, WaypointSymbol symbol, double longitude, double latitude)
            throws WaypointException {
        setName(name);
        setSymbol(symbol);
        this.longitude = longitude;
        this.latitude = latitude;
        // Integer division drops the milliseconds, so 1999 ms becomes 1 s.
        this.timestamp = System.currentTimeMillis() / 1000L;
    }

    static boolean isValidName(String name) {
        // String.matches requires the whole name to fit the pattern. A name of only spaces fails
        // the trim check, and "Reef#2" fails because "#" is not allowed.
        return name != null && !name.trim().isEmpty() && name.matches(TEXT_PATTERN);
    }

    static boolean isValidComment(String comment) {
        // A null comment passes, matching setComment, which stores null as an empty string.
        return comment == null || comment.trim().matches(TEXT_PATTERN);
    }

    /**
     * A bearing in degrees turned to a whole number from 0 to 359: -90.4 gives 270.
     */
    public static int normalizeBearing(float bearing) {
        // Adding 360 before the second modulo lifts negative remainders into range. 359.6 rounds
        // to 360 and gives 0, and -0.4 rounds to 0 and gives 0.
        return ((Math.round(bearing) % 360) + 360) % 360;
    }

    public long getId() {
        return id;
    }

    public boolean isNew() {
        return id < 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WaypointException {
        // On a failed check the old name stays in place.
        if (!isValidName(name)) {
            throw new WaypointException("Invalid waypoint name: " + name);
        }
        this.name = name;
    }

    public WaypointSymbol getSymbol() {
        return symbol;
    }

    public void setSymbol(WaypointSymbol symbol) throws WaypointException {
        if (symbol == null) {
            throw new WaypointException("A waypoint needs a symbol");
        }
        this.symbol = symbol;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    /**
     * Longitude in first, latitude in second.
     */
    public Pair<Double, Double> getCoordinates() {
        return new Pair<>(longitude, latitude);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public boolean isRemoved() {
        return syncState == SyncState.DELETED;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    /**
     * Degrees, whole minutes and thousandths of a minute of the coordinate's size (the sign is the
     * direction): 50.508333 gives 50, 30, 500.
     */
    public int[] splitCoordinate(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        double minutes = (value - degrees) * 60;
        int wholeMinutes = (int) minutes;
        int thousandths = (int) Math.round((minutes - wholeMinutes) * 1000);
        // Rounding can carry. For 10.9999999 the minutes are 59.999994, so 59 whole minutes and
        // 1000 thousandths; that becomes 0, the minutes reach 60 and reset, and the result is 11,
        // 0, 0.
        if (thousandths == 1000) {
            thousandths = 0;
            if (++wholeMinutes == 60) {
                wholeMinutes = 0;
                ++degrees;
            }
        }
        return new int[]{degrees, wholeMinutes, thousandths};
    }

    private String coordinateText(double coordinate) {
        int[] parts = splitCoordinate(coordinate);
        // The text carries no sign or hemisphere letter, so 50.5 and -50.5 both print as 50°
        // 30.000'.
        return String.format(Locale.US, "%d\u00b0 %02d.%03d'", parts[0], parts[1], parts[2]);
    }

    public String getLatitudeText() {
        return coordinateText(latitude);
    }

    public String getLongitudeText() {
        return coordinateText(longitude);
    }

    /**
     * The depth in metres.
     */
    public String getSummary(Context context) {
        return String.format(Locale.getDefault(), "%s: %.1fm", context.getString(R.string.depth), depth);
    }

    /**
     * The water temperature in degrees Celsius.
     */
    public String getDetails(Context context) {
        // For example, 28815 hundredths of a kelvin is 288.15 K, and subtracting 273.15 shows
        // 15.0°C.
        return String.format(Locale.getDefault(), "%s: %.1f\u00b0C",
                context.getString(R.string.temperature), temperature / 100.0f - 273.15f);
    }

    /**
     * Metres from the location; a dash without one.
     */
    public String getDistanceText(Context context, Location from) {
        if (from == null) {
            return context.getString(R.string.distance) + ": -";
        }
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, result);
        // The cast truncates the distance in metres, so 12.9 m shows as 12m.
        return String.format(Locale.getDefault(), "%s: %dm", context.getString(R.string.distance), (int) result[0]);
    }

    /**
     * True bearing from the location to the waypoint; a dash without a location.
     */
    public String getBearingText(Context context, Location from) {
        if (from == null) {
            return context.getString(R.string.bearing) + ": -";
        }
        float[] result = new float[2];
        // result[1] is the initial bearing from -180 to 180 degrees; normalizeBearing maps -45 to
        // 315.
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, result);
        return String.format(Locale.getDefault(), "%s: %d\u00b0T", context.getString(R.string.bearing),
                normalizeBearing(result[1]));
    }

    /**
     * Two saved waypoints are equal when they share the id; an unsaved one only equals itself.
     */
    @Override
    public boolean equals(Object other) {
        // Requiring id >= 0 keeps two unsaved waypoints, both with id -1, from comparing equal.
        return this == other
                || (other instanceof Waypoint && id >= 0 && ((Waypoint) other).id == id);
    }

    @Override
    public int hashCode() {
        // All unsaved waypoints hash to 0, since -1 folds to 0. The hash changes when the store
        // sets the id, so a waypoint put into a hash-based collection before it is stored is not
        // found there afterwards.
        return (int) (id ^ (id >>> 32));
    }
}
