/*
 * Builds an ArView on a plain activity, gives it waypoints and a fix at 59° N 10° E, and reads the
 * markers it hands to a RadarView from the radar's pendingTargets field. Those markers are used to
 * check east/north offsets, the radar's field-of-view callbacks and the sort order. A GLES20
 * shadow counts texture names to check that rebuilt scenes free old label textures, and a Canvas
 * subclass captures DepthRulerView's label text.
 */
package com.selvirex.wi_fish.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.WaypointSymbol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArRadarTest {

    private final List<String> heard = new ArrayList<>();
    private ArView ar;

    /** The markers ArView hands the radar for waypoints 1 km north, east, south and west, 5 m and 7 km off. */
    private List<ArView.Marker> placeAround(RadarView radar) throws Exception {
        // About 111 320 m per degree of latitude, so 1 km is ≈ 0.00898°; a degree of longitude
        // shrinks by cos 59° ≈ 0.515, so 1 km east is ≈ 0.01744°.
        double dLat = 1000 / 111_320.0, dLon = dLat / Math.cos(Math.toRadians(59));
        return place(radar,
                new Waypoint("N", WaypointSymbol.values()[0], 10, 59 + dLat),
                new Waypoint("E", WaypointSymbol.values()[0], 10 + dLon, 59),
                new Waypoint("S", WaypointSymbol.values()[0], 10, 59 - dLat),
                new Waypoint("W", WaypointSymbol.values()[0], 10 - dLon, 59),
                new Waypoint("Near", WaypointSymbol.values()[0], 10, 59 + dLat / 200),
                new Waypoint("Far", WaypointSymbol.values()[0], 10, 59 + dLat * 7));
    }

    /** The markers ArView hands the radar for these waypoints, the viewer at 59° N, 10° E. */
    private List<ArView.Marker> place(RadarView radar, Waypoint... waypoints) throws Exception {
        // Clears WaypointStore's static instance and count so each ArView opens a new store.
        ReflectionHelpers.setStaticField(WaypointStore.class, "instance", null);
        ReflectionHelpers.setStaticField(WaypointStore.class, "openCount", 0);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ar = new ArView(activity);
        ar.setRadar(radar);
        // The waypoint callback is called directly, in place of a load from storage.
        ar.getWaypointCallback().onWaypointsLoaded(Arrays.asList(waypoints));
        Location here = new Location("gps");
        here.setLatitude(59);
        here.setLongitude(10);
        ((LocationProvider.LocationListener) ReflectionHelpers.getField(ar, "renderer")).onLocationChanged(here);
        ar.release();
        // Returns the radar's own list object, not a copy.
        return ReflectionHelpers.getField(radar, "pendingTargets");
    }

    private ArView.Marker named(List<ArView.Marker> markers, String name) {
        for (ArView.Marker marker : markers) {
            if (marker.getWaypoint().getName().equals(name)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void placesWaypointsByBearingAndDistanceFromTheViewer() throws Exception {
        List<ArView.Marker> markers = placeAround(new RadarView(Robolectric.setupActivity(Activity.class)));
        // Six waypoints are given and five markers handed on.
        assertEquals(5, markers.size());
        // Offsets in metres east (x) and north (y) of the viewer, turned by the declination
        float declination = new GeomagneticField(59, 10, 0, System.currentTimeMillis()).getDeclination();
        String[] names = {"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            ArView.Marker marker = named(markers, names[i]);
            double bearing = Math.toDegrees(Math.atan2(marker.getOffsetX(), marker.getOffsetY()));
            // i·90 minus the declination, wrapped into -180..180: with declination 10, S gives
            // (170 + 540) % 360 - 180 = 170.
            assertEquals(names[i], ((i * 90 - declination) % 360 + 540) % 360 - 180, bearing, 0.5);
            // Each of N, E, S and W must be within 10 m of 1 km.
            assertEquals(names[i], 1000, Math.hypot(marker.getOffsetX(), marker.getOffsetY()), 10);
        }
    }

    @Test
    public void radarTellsWhetherTheSelectedWaypointIsInTheFieldOfView() throws Exception {
        RadarView radar = new RadarView(Robolectric.setupActivity(Activity.class));
        List<ArView.Marker> markers = placeAround(radar);
        // The radar needs a size before it draws; the field of view is 60°.
        radar.layout(0, 0, 200, 200);
        radar.setFieldOfView(60);
        radar.setWaypointOutsideFovListener(new RadarView.OutsideFovListener() {
            @Override
            public void onWaypointInFov() {
                heard.add("ahead");
            }

            @Override
            public void onWaypointOutOfFov(float ratio) {
                // A negative ratio is reported as left, any other as right.
                heard.add(ratio < 0 ? "left" : "right");
            }

            @Override
            public void onNoWaypointInFov() {
                heard.add("none");
            }
        });
        // Facing north (heading 0), then east (the heading is north's angle from the view, counter-clockwise: +90°)
        String[][] cases = {{"0", "N", "ahead"}, {"0", "E", "right"}, {"0", "W", "left"}, {"0", "Near", "none"},
                {"90", "E", "ahead"}, {"90", "N", "left"}, {"90", "S", "right"}, {"0", "", "none"}};
        for (String[] c : cases) {
            for (ArView.Marker marker : markers) {
                // The heading in radians goes in the first element.
                marker.updateAngles(new float[] {(float) Math.toRadians(Float.parseFloat(c[0])), 0, 0});
                // Only the waypoint named in the case shows its label; the last case, with an
                // empty name, shows none.
                marker.setShowLabel(marker.getWaypoint().getName().equals(c[1]));
            }
            heard.clear();
            // Each draw must give exactly one callback, so the result is compared with a one-item
            // list.
            radar.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
            assertEquals(c[0] + " " + c[1], Arrays.asList(c[2]), heard);
        }
    }

    @Test
    public void sortsMarkersFarthestFirstThoughLessThanAMetreApart() throws Exception {
        // One metre north in degrees of latitude; the three are 0.6 m apart.
        double metre = 1 / 111_320.0;
        List<ArView.Marker> markers = place(new RadarView(Robolectric.setupActivity(Activity.class)),
                new Waypoint("A", WaypointSymbol.values()[0], 10, 59 + 1000 * metre),
                new Waypoint("B", WaypointSymbol.values()[0], 10, 59 + 1000.6 * metre),
                new Waypoint("C", WaypointSymbol.values()[0], 10, 59 + 1001.2 * metre));
        List<String> names = new ArrayList<>();
        for (ArView.Marker marker : markers) {
            names.add(marker.getWaypoint().getName());
        }
        assertEquals(Arrays.asList("C", "B", "A"), names);
    }

    /** Counts the texture names that are made and not yet deleted. */
    @Implements(GLES20.class)
    public static class LiveTextures extends ShadowGLES20 {
        /**
         * Static, so it is cleared in the test before counting.
         */
        static final Set<Integer> live = new HashSet<>();

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            // Lets the shadow make the names, then records each one.
            ShadowGLES20.glGenTextures(n, textures, offset);
            for (int i = 0; i < n; i++) {
                live.add(textures[offset + i]);
            }
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) {
                live.remove(textures[offset + i]);
            }
        }
    }

    @Test
    @Config(shadows = LiveTextures.class)
    public void aRebuiltSceneReleasesTheOldMarkersLabelTextures() throws Exception {
        RadarView radar = new RadarView(Robolectric.setupActivity(Activity.class));
        placeAround(radar);
        ar.setUIHandler(new Handler(Looper.getMainLooper()));
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(ar, "renderer");
        // Cleared just before the surface exists, so only textures made by this renderer are
        // counted.
        LiveTextures.live.clear();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 200, 200);
        renderer.onDrawFrame(null);
        // The count after the first frame is the baseline.
        int live = LiveTextures.live.size();
        // Each surface change, as each new position, rebuilds the markers
        for (int i = 0; i < 3; i++) {
            renderer.onSurfaceChanged(null, 200, 200);
            renderer.onDrawFrame(null);
        }
        // An unchanged count means each rebuild deleted as many textures as it made.
        assertEquals(live, LiveTextures.live.size());
    }

    private static List<String> labels(DepthRulerView ruler) {
        List<String> labels = new ArrayList<>();
        // Laid out at 100×400 before drawing; the Canvas subclass records each drawText string in
        // call order.
        ruler.layout(0, 0, 100, 400);
        ruler.draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        return labels;
    }

    @Test
    public void depthRulerTicksFollowAUnitChangedAfterTheRange() {
        // 0 to 1 m with 4 grid lines: in metres the two end labels alone, in feet ticks 0 to 3
        DepthRulerView ruler = new DepthRulerView(Robolectric.setupActivity(Activity.class), null);
        ruler.setRange(0, 100, 4);
        assertEquals(Arrays.asList("0.0", "1.0"), labels(ruler));
        // After this unit change the ticks come from the same range, set earlier; the list order
        // is the order they are drawn.
        ruler.setUnit((byte) 0);
        assertEquals(Arrays.asList("1", "2", "0", "3"), labels(ruler));
    }
}
