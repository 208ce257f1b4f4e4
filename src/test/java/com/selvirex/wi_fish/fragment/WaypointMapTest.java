/*
 * Drives WaypointMapFragment inside the FragmentHolder activity through AppHost text commands
 * (boot, location, tap, press, drag, swipe, wait, click, back), then checks the map's state by
 * reading private fields through reflection. Every test starts from cleared static singletons and
 * ends with host.close(). Most tests begin with openMap, which stores a waypoint before the map
 * boots, sends a fix with a bearing and taps the follow button. Window coordinates for map places
 * come from at(), so the map's view and camera must already exist when at() is called.
 */
package com.selvirex.wi_fish.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selvirex.wi_fish.AppHost;
import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointEditor;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.WaypointSymbol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaypointMapTest {

    private static final String MAP = "com.selvirex.wi_fish.activity.FragmentHolder.extra.fragment="
            + WaypointMapFragment.class.getName();
    /**
     * Prefix of AddWaypointDialog's extras; the tests append positionX, positionY and id to it.
     */
    private static final String DIALOG = "com.selvirex.wi_fish.fragment.AddWaypointDialog.";
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process for each test: no singleton holding an earlier test's application. */
    @Before
    public void freshProcess() throws Exception {
        // WaypointStore.openCount is an int, and the two instance fields are references.
        for (Field field : new Field[] {WaypointStore.class.getDeclaredField("instance"),
                WaypointStore.class.getDeclaredField("openCount"), LocationProvider.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            // The int field gets 0, because Field.set unboxes the Integer for a primitive field,
            // and the reference fields get null, so the next open builds a new store and provider.
            field.set(null, field.getType() == int.class ? (Object) 0 : null);
        }
    }

    @After
    public void close() {
        host.close();
    }

    /** A field's value, looked up along the class chain. */
    private static Object get(Object owner, String name) throws Exception {
        // Starts at the runtime class and walks up the superclass chain, so a private field
        // declared in a parent class is also found; the first class that declares the name wins.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    private WaypointMapFragment fragment() {
        // Looked up on the current top activity each time, so after close and boot it returns the
        // new fragment instance rather than a stale one.
        return (WaypointMapFragment) host.top().getFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    private GoogleMap map() throws Exception {
        return (GoogleMap) get(fragment(), "map");
    }

    @SuppressWarnings("unchecked")
    private Map<Long, Marker> markers() throws Exception {
        return (Map<Long, Marker>) get(fragment(), "markers");
    }

    /** The window point of a place on the map, for a camera bearing of 0; dy moves it down. */
    private String at(LatLng point, int dy) throws Exception {
        // Reads the map's own view so the offset is measured from that view's centre in window
        // coordinates, the same space the tap and press commands use.
        View view = (View) get(map(), "view");
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        CameraPosition camera = map().getCameraPosition();
        // Pixels per degree at this zoom: the world is 256·2^zoom pixels over 360 degrees, so zoom
        // 10 gives 256·1024/360 ≈ 728 px per degree. The same linear scale is used for latitude,
        // with no Mercator stretch, so points far from the target in latitude land only near their
        // true place.
        double scale = 256 * Math.pow(2, camera.zoom) / 360;
        // Worked example: with the target at 60.1, 24.9, Reef at 30.0, 24.9 lands at the view's
        // centre x and 30.1·scale pixels below its centre. A negative dy such as -40 aims above
        // the point, where its info window sits.
        return Math.round(xy[0] + view.getWidth() / 2.0 + (point.longitude - camera.target.longitude) * scale) + " "
                + Math.round(xy[1] + view.getHeight() / 2.0 + (camera.target.latitude - point.latitude) * scale + dy);
    }

    private void tapFollowButton() throws Exception {
        // The button belongs to the fragment's followController, so two reflective reads are
        // needed; the tap goes to the button's centre.
        View button = (View) get(get(fragment(), "followController"), "followButton");
        int[] xy = new int[2];
        button.getLocationInWindow(xy);
        host.command("tap " + (xy[0] + button.getWidth() / 2) + " " + (xy[1] + button.getHeight() / 2));
    }

    private Waypoint store(String name, double latitude, double longitude) throws Exception {
        // The Waypoint constructor takes longitude before latitude, while store takes latitude
        // first; getCoordinates() later gives longitude as first and latitude as second.
        Waypoint waypoint = new Waypoint(name, WaypointSymbol.FISH, longitude, latitude);
        assertTrue(new WaypointEditor(app).addWaypoint(waypoint, null));
        return waypoint;
    }

    /** Opens the map as the app does, with one stored waypoint and a location with a bearing, following it. */
    private Waypoint openMap() throws Exception {
        // Stored before boot so the marker is there on the first load, not added through a change
        // notice.
        Waypoint reef = store("Reef", 30.0, 24.9);
        host.boot("FragmentHolder", MAP);
        // The third number is the bearing; mapThroughFragmentHolder expects the position marker
        // turned by this 45.
        host.command("location 60.1 24.9 45");
        // A single tap from the starting mode gives FOLLOW, as followModeCycle asserts, so the
        // camera is centred on the fix.
        tapFollowButton();
        return reef;
    }

    @Test
    public void mapThroughFragmentHolder() throws Exception {
        Waypoint reef = openMap();
        // a marker per stored waypoint, drawn with its symbol; the position marker turned by the bearing
        Marker marker = markers().get(reef.getId());
        assertEquals(reef, marker.getTag());
        // The marker's icon bitmap must be the very object cached under the symbol's icon id, so
        // markers with the same symbol share one bitmap.
        assertSame(((SparseArray<?>) get(fragment(), "bitmapCache")).get(WaypointSymbol.FISH.getIcon()),
                get(get(marker, "icon"), "bitmap"));
        assertEquals(45f, (float) get(get(fragment(), "positionMarker"), "rotation"), 0.01);
        assertEquals(60.1, map().getCameraPosition().target.latitude, 1e-6);

        // a long press drops a point; a tap on its window opens the dialog for a new waypoint there
        host.command("press " + at(new LatLng(50.0, 10.0), 0));
        // The map's infoWindowMarker is the marker whose window is showing; a dropped point
        // carries its LatLng as the tag.
        Marker spot = (Marker) get(map(), "infoWindowMarker");
        LatLng point = (LatLng) spot.getTag();
        // A tolerance of one degree, because at() projects latitude linearly.
        assertEquals(50.0, point.latitude, 1.0);
        // Aims 40 px above the point, where its info window is drawn.
        host.command("tap " + at(point, -40));
        Bundle extras = host.top().getIntent().getExtras();
        assertEquals(AddWaypointDialog.class.getName(), extras.getString("com.selvirex.wi_fish.activity.FragmentHolder.extra.fragment"));
        // positionX carries the longitude and positionY the latitude.
        assertEquals(point.longitude, extras.getDouble(DIALOG + "positionX"), 1e-9);
        assertEquals(point.latitude, extras.getDouble(DIALOG + "positionY"), 1e-9);
        host.command("back");
        // a screen closed without a result leaves the map as it is
        WaypointMapFragment shown = fragment();
        // A cancelled result for request code 10; assertSame proves the fragment was neither
        // replaced nor recreated.
        shadowOf(host.top()).callOnActivityResult(10, Activity.RESULT_CANCELED, null);
        assertSame(shown, fragment());

        // a waypoint's window opens the dialog for editing it
        host.command("tap " + at(new LatLng(30.0, 24.9), 0));
        host.command("wait 0.5"); // not a double tap
        host.command("tap " + at(new LatLng(30.0, 24.9), -40));
        assertEquals(reef.getId(), host.top().getIntent().getLongExtra(DIALOG + "id", -1));
        // The screen dump is the failure message, so a failing run shows what was drawn.
        assertTrue(host.screen(), host.screen().contains("Reef"));
        host.command("back");

        // the snapshot from the action bar
        File snapshots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WiFish/snapshots");
        host.command("click action_bar_snapshot");
        host.command("wait 1");
        // The count of one holds only if the pictures folder held no snapshot before this test.
        assertEquals(1, snapshots.listFiles().length);

        // the camera is kept across restarts
        CameraPosition camera = map().getCameraPosition();
        // Closing and booting again acts as a restart; the camera must come back within 1e-4
        // degrees and Reef's marker must be rebuilt.
        host.close();
        host.boot("FragmentHolder", MAP);
        assertEquals(camera.target.latitude, map().getCameraPosition().target.latitude, 1e-4);
        assertEquals(camera.target.longitude, map().getCameraPosition().target.longitude, 1e-4);
        assertNotNull(markers().get(reef.getId()));
    }

    @Test
    public void markersReplacedNotDoubledOnChange() throws Exception {
        openMap();
        Waypoint wreck = store("Wreck", 40.0, 20.0);
        host.command("wait 0.5");
        Marker added = markers().get(wreck.getId());
        wreck.setName("Old wreck");
        assertTrue(new WaypointEditor(app).updateWaypoint(wreck, null, null));
        host.command("wait 0.5");
        // two waypoints and the position: the modified one's marker is a new one in place of the old
        assertEquals(2, markers().size());
        // The map's own list also holds the position marker, so two waypoints give three.
        assertEquals(3, ((List<?>) get(map(), "markers")).size());
        // Reference inequality shows the update replaced the marker rather than editing it in
        // place.
        assertTrue(markers().get(wreck.getId()) != added);
        assertEquals("Old wreck", ((Waypoint) markers().get(wreck.getId()).getTag()).getName());
        // The delete goes through the store directly, not the editor, and the fragment must still
        // drop the marker.
        WaypointStore store = WaypointStore.open(app);
        store.deleteWaypoint(wreck);
        store.close();
        host.command("wait 0.5");
        assertEquals(1, markers().size());
        assertEquals(2, ((List<?>) get(map(), "markers")).size());
    }

    @Test
    public void markersComeBackWithTheMapViewFromTheBackStack() throws Exception {
        Waypoint reef = openMap();
        // Swapping in a blank fragment on the back stack removes the map's view; popping it back
        // builds the view again.
        host.top().getFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, new Fragment()).addToBackStack(null).commit();
        host.command("wait 0.3");
        // back, as the system takes it with a fragment on the back stack
        host.top().getFragmentManager().popBackStack();
        host.command("wait 0.5");
        assertNotNull(markers().get(reef.getId()));
        // Reef and the position, once each
        assertEquals(2, ((List<?>) get(map(), "markers")).size());
    }

    @Test
    public void queuedMarkersAndADroppedPointOutliveTheMapsOwnWork() throws Exception {
        // No waypoint is stored before boot, so the first one arrives as a change while the map is
        // already up.
        host.boot("FragmentHolder", MAP);
        host.command("location 60.1 24.9 45");
        // a point dropped before there is any waypoint stays when the first one shows them all
        host.command("press " + at(new LatLng(20.0, 20.0), 0));
        Waypoint reef = store("Reef", 30.0, 24.9);
        host.command("wait 0.5");
        // The dropped point is held in the fragment's selectedMarker; it must still be on the map
        // after the waypoints are shown.
        Marker spot = (Marker) get(fragment(), "selectedMarker");
        assertNotNull(spot);
        assertTrue(spot.getTag() instanceof LatLng);
        assertTrue(((List<?>) get(map(), "markers")).contains(spot));
        assertNotNull(markers().get(reef.getId()));
        // a new waypoint's marker, still to be put on the map, as the point's window closes...
        Waypoint wreck = store("Wreck", 40.0, 20.0);
        // A tap far from the point closes its window while Wreck's marker is still queued.
        host.command("tap " + at(new LatLng(-40.0, -60.0), 0));
        host.command("wait 0.5");
        assertNotNull(markers().get(wreck.getId()));
        // ...or as the map is long-pressed
        Waypoint pier = store("Pier", 45.0, 15.0);
        ((GoogleMap.OnMapLongClickListener) get(map(), "mapLongClickListener")).onMapLongClick(new LatLng(20.0, 20.0));
        host.command("wait 0.5");
        assertNotNull(markers().get(pier.getId()));
    }

    @Test
    public void followModeCycle() throws Exception {
        openMap();
        // The mode is compared by its name.
        assertEquals("FOLLOW", get(fragment(), "followMode").toString());
        tapFollowButton();
        assertEquals("FOLLOW_ROTATE", get(fragment(), "followMode").toString());
        // each fix (one a second at most) moves the camera there, turned to the bearing
        host.command("wait 1");
        host.command("location 61.0 25.5 90");
        assertEquals(61.0, map().getCameraPosition().target.latitude, 1e-6);
        assertEquals(90f, map().getCameraPosition().bearing, 0.01);
        tapFollowButton();
        assertEquals("FOLLOW", get(fragment(), "followMode").toString());
        // the user's own pan frees the camera, and the next fix leaves it
        host.command("swipe 100 200 150 300");
        assertEquals("FREE", get(fragment(), "followMode").toString());
        LatLng free = map().getCameraPosition().target;
        host.command("wait 1");
        host.command("location 62.0 26.0 90");
        // A 1e-9 tolerance means the fix at 62.0 did not move the camera at all.
        assertEquals(free.latitude, map().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void dragWritesNewPosition() throws Exception {
        Waypoint reef = openMap();
        tapFollowButton();
        // From FOLLOW, two taps cycle through FOLLOW_ROTATE and back, so at() can assume a bearing
        // of 0.
        tapFollowButton(); // back to FOLLOW: camera bearing 0 again, on 60.1 24.9
        // Drags Reef's marker from its place to 60 px below the camera target at 60.1, 24.9.
        host.command("drag " + at(new LatLng(30.0, 24.9), 0) + " " + at(new LatLng(60.1, 24.9), 60));
        host.command("wait 0.5");
        double scale = 256 * Math.pow(2, map().getCameraPosition().zoom) / 360;
        WaypointStore store = WaypointStore.open(app);
        Waypoint moved = store.getWaypointById(reef.getId());
        store.close();
        // If the scale were 1000 px per degree, the expected latitude would be 60.1 - 0.06 =
        // 60.04, with a tolerance of one pixel in degrees.
        assertEquals(60.1 - 60 / scale, (Double) moved.getCoordinates().second, 1 / scale);
        assertEquals(24.9, (Double) moved.getCoordinates().first, 1 / scale);
        // One marker left means the drag replaced Reef's marker rather than adding a second.
        assertEquals(1, markers().size());
        assertEquals(moved.getCoordinates().second, markers().get(reef.getId()).getPosition().latitude, 1e-9);
    }
}
