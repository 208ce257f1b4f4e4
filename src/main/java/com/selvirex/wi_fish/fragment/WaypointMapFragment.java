/*
 * Shows the waypoints of a WaypointStore as markers on a Google map, together with a marker for
 * the device position, and lets the user select, drag, add and edit waypoints. Store callbacks
 * feed a background HandlerThread (WaypointProcessor), which builds marker options off the UI
 * thread and posts the actual map changes to the fragment's UI handler. Location updates go
 * through the same handler to move the position marker and, in the follow modes, the camera.
 * onAttach must run before the view is built, since it starts the processor and creates the
 * handler, store and location provider. Map listeners are installed only once getMapAsync delivers
 * the map, and onDestroyView drops the map and markers after saving the camera to shared
 * preferences.
 */
package com.selvirex.wi_fish.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.FragmentHolder;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.capture.SnapshotCallback;
import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointEditor;
import com.selvirex.wi_fish.data.WaypointException;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.SyncState;
import com.selvirex.wi_fish.data.model.WaypointListener;
import com.selvirex.wi_fish.data.model.WaypointSymbol;
import com.selvirex.wi_fish.view.GestureContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Map fragment that also receives location updates from LocationProvider, registered in onAttach
 * and removed in onDetach.
 */
public class WaypointMapFragment extends MapFragment implements LocationProvider.LocationListener {

    private static final String TAG = "WaypointMapFragment";
    private static final String BUNDLE_KEY_MAP_POSITION = "com.selvirex.wi_fish.fragment.WaypointMapFragment.mapPosition";
    private static final String BUNDLE_KEY_SELECTED_POSITION = "com.selvirex.wi_fish.fragment.WaypointMapFragment.selectedPosition";
    /**
     * UI-thread handler created in onAttach; every marker and camera change from the processor
     * thread is posted here, so map calls stay on one thread.
     */
    private Handler handler;
    /**
     * Scaled icons keyed by drawable resource id; guarded by its own lock because loadIcon runs on
     * both the processor thread and the UI thread.
     */
    private final SparseArray<Bitmap> bitmapCache = new SparseArray<>();
    /**
     * Bundle passed to onCreateView, kept so onMapReady can re-create a long-press spot saved in
     * it.
     */
    private Bundle savedState = null;
    /**
     * Camera to apply once the map is ready; set in onCreateView from the saved bundle or from
     * preferences, and cleared after onMapReady uses it.
     */
    private CameraPosition pendingCamera = null;
    /**
     * Volatile because the processor thread reads it; null before onMapReady and after
     * onDestroyView, and many methods treat null as "no map, do nothing".
     */
    private volatile GoogleMap map;
    /**
     * Cleared briefly while a saved or reselected spot is re-created, so the camera stays where it
     * is instead of moving to the spot.
     */
    private boolean animateCamera = true;
    /**
     * Marker whose info window is open; its tag is a Waypoint for a stored waypoint or a LatLng
     * for a long-press spot.
     */
    private Marker selectedMarker;
    private Location lastLocation;
    private LocationProvider positionProvider;
    private Marker positionMarker;
    /**
     * Markers keyed by waypoint id; changed only in runnables on the UI handler and in
     * onDestroyView.
     */
    private HashMap<Long, Marker> markers = new HashMap<>();
    /**
     * Whether the position marker currently shows the bearing icon, so updatePosition swaps the
     * icon only when that state flips.
     */
    private AtomicBoolean bearingIconShown = new AtomicBoolean();
    /**
     * Latest complete list from the store; replaced whole on each load and read by showWaypoints
     * under the same lock.
     */
    private final ArrayList<Waypoint> pendingWaypoints = new ArrayList<>();
    private FollowMode followMode = FollowMode.FREE;
    /**
     * Edge of the marker icons in pixels, one fifth of the horizontal dpi; for example 320 xdpi
     * gives 64 px.
     */
    private int iconSize;
    private String markerTitle;
    private WaypointStore waypointStore;

    private WaypointProcessor processor = new WaypointProcessor();
    private final FollowController followController = new FollowController();

    /**
     * Registered in onMapReady, after the map is set, and removed in onDetach.
     */
    private final WaypointListener waypointListener = new WaypointListener() {
        @Override
        public void onWaypointChanged(long id, SyncState state) {
            Log.d(TAG, "Waypoint " + id + " -> " + state.name());
            // Single-waypoint changes bypass the pending list and go straight to the processor,
            // which replaces or removes one marker.
            processor.onWaypointChanged(id, state);
        }

        @Override
        public void onWaypointsLoaded(List<Waypoint> waypointGroup) {
            // The list is swapped under the lock so showWaypoints never copies a half-filled list.
            synchronized (pendingWaypoints) {
                pendingWaypoints.clear();
                pendingWaypoints.addAll(waypointGroup);
            }
            processor.showWaypoints();
        }
    };

    /**
     * Returning false lets the map do its default work (open the info window); true consumes the
     * click, which happens for markers with no Waypoint tag such as the position marker and a
     * long-press spot.
     */
    private final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            Object tag = marker.getTag();
            Waypoint waypoint = tag instanceof Waypoint ? (Waypoint) tag : null;
            if (waypoint != null) {
                // Shows the selected icon; the close listener puts the normal icon back when the
                // window closes.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadIcon(waypoint.getSymbol().getSelectedIcon())));
                waypointStore.setSelectedWaypoint(waypoint);
            }
            return waypoint == null;
        }
    };

    /**
     * Fills the content of the map's default info window frame, for both stored waypoints and
     * long-press spots.
     */
    private class MapInfoAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Temporary waypoint for the open long-press spot, made once so each one-second re-render
         * reuses it; cleared when the spot's window closes.
         */
        private Waypoint pendingWaypoint;

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getInfoContents(Marker marker) {
            Activity activity = WaypointMapFragment.this.getActivity();
            // Inflated without a parent because the map places the returned view in its own window
            // frame.
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.popup_map_info_content, null);
            Waypoint waypoint = null;
            Object object = marker.getTag();
            if (object instanceof Waypoint)
                waypoint = (Waypoint) object;
            else if (object instanceof LatLng) {
                waypoint = null;
                LatLng latLng = (LatLng) object;
                try {
                    // Coordinates are passed longitude first, matching getCoordinates where first
                    // is longitude and second latitude.
                    if (pendingWaypoint == null)
                        pendingWaypoint = new Waypoint(markerTitle, WaypointSymbol.RED_CROSS, latLng.longitude, latLng.latitude);
                    waypoint = pendingWaypoint;
                    ((ImageView) view.findViewById(R.id.popup_map_info_icon)).setImageResource(R.drawable.ic_new_waypoint);
                } catch (WaypointException e) {
                }
            }
            // Distance and bearing are worked out from lastLocation, so each one-second re-render
            // shows them for the newest position.
            if (waypoint != null) {
                ((TextView) view.findViewById(R.id.popup_map_info_title)).setText(waypoint.getName());
                ((TextView) view.findViewById(R.id.popup_map_info_distance)).setText(waypoint.getDistanceText(activity, lastLocation));
                ((TextView) view.findViewById(R.id.popup_map_info_bearing)).setText(waypoint.getBearingText(activity, lastLocation));
                // Recording the marker here lets the close listener recognise it and cancel the
                // refresh loop.
                selectedMarker = marker;
                // Each render posts showSelectedInfo again after 1000 ms. The close listener
                // cancels that post when this marker's window closes.
                handler.postDelayed(showSelectedInfo, 1000);
            }
            return view;
        }

        void clearPendingWaypoint() {
            pendingWaypoint = null;
        }
    };

    private final MapInfoAdapter popupAdapter = new MapInfoAdapter();

    /**
     * Undoes what opening a window did: restores a waypoint's normal icon, or deletes a long-press
     * spot marker, which exists only while its window is open.
     */
    private final GoogleMap.OnInfoWindowCloseListener infoWindowCloseListener = new GoogleMap.OnInfoWindowCloseListener() {
        @Override
        public void onInfoWindowClose(Marker marker) {
            Object object = marker.getTag();
            if (object instanceof Waypoint)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadIcon(((Waypoint) object).getSymbol().getIcon())));
            else if (object instanceof LatLng) {
                marker.remove();
                // Dropping the temporary waypoint makes the next spot build a new one with its own
                // coordinates.
                popupAdapter.clearPendingWaypoint();
            }
            if (marker.equals(selectedMarker)) {
                // Only the info refresh is cancelled; queued marker posts from the processor stay.
                handler.removeCallbacks(showSelectedInfo);
                // The store's selection is cleared only while the fragment is visible; a window
                // closed while hidden leaves the selection in place.
                if (isVisible())
                    waypointStore.setSelectedWaypoint(null);
                selectedMarker = null;
            }
        }
    };

    private final GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
            // Closing the open window at drag start fires the close listener, which resets its
            // icon and the selection.
            if (selectedMarker != null)
                selectedMarker.hideInfoWindow();
        }

        @Override
        public void onMarkerDrag(Marker marker) {
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // Only waypoint markers are created draggable, so the dragged marker's tag is a
            // Waypoint.
            final Waypoint waypoint = (Waypoint) marker.getTag();
            final LatLng position = marker.getPosition();
            // The new position is written to the store and then passed to the editor on a separate
            // thread, keeping the UI thread free during the store update.
            Runnable updatePosition = new Runnable() {

                @Override
                public void run() {
                    try {
                        waypoint.setLatitude(position.latitude);
                        waypoint.setLongitude(position.longitude);
                        waypoint.setSyncState(SyncState.MODIFIED);
                        waypointStore.updateWaypoint(waypoint);
                    } catch (WaypointException e) {
                    }
                    // Null when the activity is not a SonarTraceActivity or it cannot supply an
                    // editor, in which case only the store is updated.
                    WaypointEditor editor = getWaypointEditor();
                    if (waypoint != null && editor != null)
                        editor.updateWaypoint(waypoint, null, null);
                }
            };
            (new Thread(updatePosition)).start();
        }
    };

    /**
     * Tapping an info window opens AddWaypointDialog inside FragmentHolder, either editing a
     * stored waypoint by id or creating one at a long-press spot.
     */
    private final GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

        // Remembers the tapped marker so openAddDialog can close its window before leaving.
        private Marker marker;

        private void openAddDialog(long id, double lat, double lng) {
            marker.hideInfoWindow();
            Intent intent = new Intent(getActivity(), FragmentHolder.class);
            intent.putExtra("com.selvirex.wi_fish.activity.FragmentHolder.extra.fragment", AddWaypointDialog.class.getName());
            intent.putExtra("com.selvirex.wi_fish.fragment.AddWaypointDialog.mode", true);
            // A non-negative id selects edit of that waypoint; the spot path passes -1 and sends
            // the position instead, X as longitude and Y as latitude.
            if (id >= 0)
                intent.putExtra("com.selvirex.wi_fish.fragment.AddWaypointDialog.id", id);
            else {
                intent.putExtra("com.selvirex.wi_fish.fragment.AddWaypointDialog.positionX", lng);
                intent.putExtra("com.selvirex.wi_fish.fragment.AddWaypointDialog.positionY", lat);
            }
            intent.putExtra("com.selvirex.wi_fish.activity.FragmentHolder.extra.nextView", GestureContainer.ScreenId.MAP);
            // Started through the activity with request code 10, so the activity, not this
            // fragment, receives the result.
            getActivity().startActivityForResult(intent, 10);
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            this.marker = marker;
            Object object = marker.getTag();
            if (object instanceof Waypoint) {
                Waypoint waypoint = (Waypoint) object;
                openAddDialog(waypoint.getId(), 0, 0);
            } else if (object instanceof LatLng) {
                LatLng latlng = (LatLng) object;
                openAddDialog(-1, latlng.latitude, latlng.longitude);
            }
        }
    };

    /**
     * FREE leaves the camera alone, FOLLOW centres it on each new position, FOLLOW_ROTATE also
     * turns the map to the position's bearing.
     */
    private enum FollowMode {
        FREE, FOLLOW, FOLLOW_ROTATE
    }

    /**
     * Decodes a drawable once, scales it to an iconSize square and caches it; later calls for the
     * same resource return the cached bitmap until onDestroyView empties the cache.
     */
    private Bitmap loadIcon(int resource) {
        synchronized (bitmapCache) {
            Bitmap result = bitmapCache.get(resource);
            if (result == null) {
                result = BitmapFactory.decodeResource(getResources(), resource);
                result = Bitmap.createScaledBitmap(result, iconSize, iconSize, false);
                bitmapCache.put(resource, result);
            }
            return result;
        }
    }

    /**
     * Scales the position icon to iconSize height keeping its aspect ratio; for a 100x50 source
     * and iconSize 64 the width is 64*100/50 = 128. Not cached, so it decodes on every call.
     */
    private BitmapDescriptor positionIcon(boolean bearing) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bearing ? R.drawable.ic_pos_bear : R.drawable.ic_pos);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int)((float)iconSize * bitmap.getWidth() / bitmap.getHeight()), iconSize, false);
        bitmap.recycle();
        return BitmapDescriptorFactory.fromBitmap(scaled);
    }

    /**
     * Background thread whose own handler runs handleMessage to add a queued full list in batches;
     * every map change it makes is posted to the fragment's UI handler. Started in onAttach and
     * quit in onDetach.
     */
    private class WaypointProcessor extends HandlerThread implements Handler.Callback {

        /**
         * Copy of the pending list taken by showWaypoints and drained by handleMessage.
         */
        private final ArrayList<Waypoint> queuedWaypoints = new ArrayList<>();
        /**
         * Created in onLooperPrepared on this thread; null until the thread's looper is running.
         */
        private Handler handler;
        /**
         * Set on the first show for a map view and reset in onDestroyView.
         */
        private AtomicBoolean showing = new AtomicBoolean(false);

        WaypointProcessor() {
            super("ProcessWaypoints");
        }

        /**
         * The result only says whether the post was queued, not whether a marker for the id
         * existed.
         */
        private boolean removeMarker(final long id) {
            return WaypointMapFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (markers != null && markers.containsKey(id)) {
                        Marker marker = markers.get(id);
                        marker.remove();
                        markers.remove(id);
                    }
                }
            });
        }

        /**
         * Builds the options on the calling thread, then on the UI thread replaces any marker
         * already held for the id, so ADDED and MODIFIED both leave exactly one marker per
         * waypoint. Returns false without posting while there is no map.
         */
        private boolean addMarker(final Waypoint waypoint, final long selectedId) {
            if (map == null)
                return false;
            Bitmap bitmap = loadIcon(waypoint.getSymbol().getIcon());

            final MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(waypoint.getCoordinates().second, waypoint.getCoordinates().first))
                    .title(waypoint.getName())
                    .snippet(waypoint.getComment())
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .draggable(true);
            return WaypointMapFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    long id = waypoint.getId();
                    if (markers.containsKey(id)) {
                        Marker oldMarker = markers.get(id);
                        oldMarker.remove();
                        markers.remove(id);
                    }
                    Marker marker = map.addMarker(markerOptions);
                    marker.setTag(waypoint);
                    markers.put(id, marker);
                    // Reopens the window if this is the store's selected waypoint, so a changed
                    // selected waypoint keeps its window.
                    if (waypoint.getId() == selectedId)
                        marker.showInfoWindow();
                }
            });
        }

        /**
         * Builds all options for one batch first, then adds them in a single UI post; returns
         * false without posting while there is no map.
         */
        private boolean addMarkers(final Waypoint[] waypoints, final long selectedId) {
            if (map == null)
                return false;

            final MarkerOptions[] markerOptions = new MarkerOptions[waypoints.length];

            for (int index=0; index<waypoints.length; index++) {
                Waypoint waypoint = waypoints[index];
                Bitmap bitmap = loadIcon(waypoint.getSymbol().getIcon());

                MarkerOptions o = new MarkerOptions()
                        .position(new LatLng(waypoint.getCoordinates().second, waypoint.getCoordinates().first))
                        .title(waypoint.getName())
                        .snippet(waypoint.getComment())
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .draggable(true);
                markerOptions[index] = o;
            }

            return WaypointMapFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int index=0; index<waypoints.length; index++) {
                        Waypoint waypoint = waypoints[index];
                        // The map can be dropped by onDestroyView between building and running
                        // this post, so the loop stops as soon as it is null.
                        if (map == null)
                            break;
                        Marker marker = map.addMarker(markerOptions[index]);
                        marker.setTag(waypoint);
                        // No old marker is removed here: showWaypoints posts clearMarkers ahead of
                        // the batches and the UI handler runs posts in order, so the map is empty
                        // when they arrive.
                        markers.put(waypoint.getId(), marker);
                        if (waypoint.getId() == selectedId) {
                            marker.showInfoWindow();
                            LatLng latlng = new LatLng(waypoint.getCoordinates().second, waypoint.getCoordinates().first);
                            // The selected waypoint is centred with moveCamera, so there is no
                            // animation.
                            map.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                        }
                    }
                }
            });
        }

        /**
         * The local marker map and the position and selection references are cleared together, so
         * none points at a marker that is gone; a selected spot is kept only for showWaypoints to
         * re-create it in its next post.
         */
        private void clearMarkers() {
            // runs on the fragment's UI handler
            WaypointMapFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after map.clear would otherwise leave stale references in the marker
                    // map and the position field.
                    try {
                        if (map != null) {
                            markers.clear();
                            positionMarker = null;
                            // A spot reference is kept even though map.clear removes its marker,
                            // so the reselect post can still read its LatLng.
                            if (selectedMarker != null && !(selectedMarker.getTag() instanceof LatLng))
                                selectedMarker = null;
                            // Clearing also removes the position marker, which is why
                            // positionMarker is nulled; the updatePosition post queued next
                            // re-creates it.
                            map.clear();
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            });
        }

        /**
         * Called when the store delivers a full list. Posts, in order, clearing the map, redrawing
         * the position and re-creating a long-press spot, and sends a message that makes the
         * processor add the queued waypoints in batches.
         */
        public void showWaypoints() {
            // Important: don't add any buffered waypoints until the map has been created
            if (map != null) {
                synchronized (pendingWaypoints) {
                    if (pendingWaypoints.size() > 0) {
                        // The showing flag is set on the first show and cleared only when the map
                        // view is destroyed, so each map view shows the list once. Later loads
                        // while it lives only log "Waypoints already shown".
                        if (showing.compareAndSet(false, true)) {
                            queuedWaypoints.addAll(pendingWaypoints);
                            clearMarkers();
                            WaypointMapFragment.this.handler.post(updatePosition);
                            // A message with no content is enough: handleMessage ignores its
                            // fields and just drains the queue.
                            android.os.Message.obtain(handler).sendToTarget();
                            // reselect any selected marker
                            WaypointMapFragment.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Object object;
                                    LatLng latLng = null;
                                    if (selectedMarker != null && (object = selectedMarker.getTag()) instanceof LatLng)
                                        latLng = (LatLng) object;
                                    if (latLng != null) {
                                        animateCamera = false;
                                        // Re-creates the spot marker at the same position through
                                        // the long-press listener, with animateCamera off so the
                                        // camera does not jump.
                                        mapLongClickListener.onMapLongClick(latLng);
                                        animateCamera = true;
                                    }
                                }
                            });
                        }
                        else
                            Log.d("ProcessWaypoints", "Waypoints already shown");
                    }
                    else
                        Log.d("ProcessWaypoints", "No waypoints to show");
                }
            }
        }

        /**
         * Runs on the processor thread and adds the queued waypoints in batches of 50 with a 50 ms
         * sleep between them. For 120 waypoints the batches start at 0, 50 and 100 with sizes 50,
         * 50 and 20. Returns true only when every batch was posted.
         */
        @Override
        public boolean handleMessage(android.os.Message msg) {
            boolean result = false;
            // Important: don't add any buffered waypoints until the map has been created
            if (map != null) {
                long id;
                // The selected id is read once so every batch opens the same waypoint's window, or
                // none when it is -1.
                Waypoint selected = waypointStore.getSelectedWaypoint();
                if (selected != null)
                    id = selected.getId();
                else id = -1;
                final int MAX_MARKERS = 50;
                Log.d("ProcessWaypoints", "Attempt to put " + queuedWaypoints.size() + " waypoints on the map");
                try {
                    int wpCount = queuedWaypoints.size();
                    int i, j, n;
                    // add the markers in batches, pausing between batches
                    for (i=0; i<wpCount; i+=MAX_MARKERS) {
                        // The last batch takes whatever is left when fewer than 50 remain.
                        if (wpCount - i < MAX_MARKERS)
                            n = wpCount - i;
                        else
                            n = MAX_MARKERS;
                        Waypoint[] waypoints = new Waypoint[n];
                        for (j=0; j<n; j++)
                            waypoints[j] = queuedWaypoints.get(i + j);
                        addMarkers(waypoints, id);
                        Thread.sleep(50);
                    }
                    Log.d("ProcessWaypoints", "Waypoints show completed");
                    // The shown waypoints leave the queue, so a later show adds only its own.
                    queuedWaypoints.subList(0, wpCount).clear();
                    result = true;
                }
                catch (IllegalStateException | InterruptedException e) {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public void onLooperPrepared() {
            // Binding the handler to this thread's looper makes handleMessage run here, off the UI
            // thread.
            handler = new Handler(getLooper(), this);
        }

        /**
         * Negative ids are ignored. ADDED and MODIFIED both go through addMarker, which replaces
         * any marker for the id; DELETED removes the marker; other states change nothing.
         */
        void onWaypointChanged(long id, SyncState state) {
            if (id >= 0)
                try {
                    if (state == SyncState.ADDED) {
                        Waypoint waypoint = waypointStore.getWaypointById(id);
                        Waypoint selected = waypointStore.getSelectedWaypoint();
                        if (addMarker(waypoint, (selected != null ? selected.getId() : -1)))
                            Log.d("ProcessWaypoints", "Added marker of wp id = " + id);
                    }
                    else if (state == SyncState.MODIFIED) {
                        Waypoint waypoint = waypointStore.getWaypointById(id);
                        Waypoint selected = waypointStore.getSelectedWaypoint();
                        if (addMarker(waypoint, (selected != null ? selected.getId() : -1)))
                            Log.d("ProcessWaypoints", "Modified marker of wp id = " + id + " ; group GUID = " + waypoint.getGroupGuid());
                    }
                    else if (state == SyncState.DELETED)
                        if (removeMarker(id))
                            Log.d("ProcessWaypoints", "Deleted marker of wp id = " + id);
                }
                catch (WaypointException e) {
                    Log.e("ProcessWaypoints", "Failed to update marker for wp id = " + id);
                }
        }
    }

    /**
     * Puts a temporary spot marker at the pressed point, opens its window and starts the
     * one-second refresh; also used to restore a saved or reselected spot.
     */
    private final GoogleMap.OnMapLongClickListener mapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latlng) {
            Bitmap bitmap = loadIcon(R.drawable.ic_centred_spot);
            selectedMarker = map.addMarker(new MarkerOptions()
                    .position(latlng)
                    .title(markerTitle)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            selectedMarker.setTag(latlng);
            selectedMarker.showInfoWindow();
            if (animateCamera)
                map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
            // A pending info refresh is dropped before the one for the new spot is scheduled.
            handler.removeCallbacks(showSelectedInfo);
            handler.postDelayed(showSelectedInfo, 1000);
        }
    };

    /**
     * Calling showInfoWindow again makes the map re-render the contents through the adapter, which
     * posts this runnable once more; so the window refreshes each second while open.
     */
    private final Runnable showSelectedInfo = new Runnable() {
        public void run() {
            if (selectedMarker != null)
                selectedMarker.showInfoWindow();
        }
    };

    /**
     * Runs on the UI handler: moves the camera if following, then creates the position marker or
     * moves and rotates the existing one.
     */
    private final Runnable updatePosition = new Runnable() {
        @Override
        public void run() {
            if (lastLocation != null) {
                followController.followLocation(lastLocation);
                if (positionMarker == null)
                    updatePositionMarker(lastLocation);
                else {
                    positionMarker.setPosition(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    // The icon swaps only on a change of bearing state: with bearing,
                    // compareAndSet(false, true) succeeds once and later updates just rotate;
                    // losing bearing succeeds once in the other direction.
                    if (positionProvider.hasBearing(lastLocation)) {
                        positionMarker.setRotation(lastLocation.getBearing());
                        if (bearingIconShown.compareAndSet(false, true))
                            positionMarker.setIcon(positionIcon(true));
                    }
                    else if (bearingIconShown.compareAndSet(true, false))
                        positionMarker.setIcon(positionIcon(false));
                }
            }
            else
                Log.w(TAG, "No position available");
        }
    };

    /**
     * GONE hides the pause button and five other action bar buttons while the map is shown;
     * VISIBLE brings back only the pause button.
     */
    private void setActionBarVisibility(int visibility) {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            View view = actionBar.getCustomView();
            if (view != null) {
                view.findViewById(R.id.action_bar_pause).setVisibility(visibility);
                if (visibility == View.GONE) {
                    view.findViewById(R.id.action_bar_settings).setVisibility(View.GONE);
                    view.findViewById(R.id.action_bar_delete).setVisibility(View.GONE);
                    view.findViewById(R.id.action_bar_save).setVisibility(View.GONE);
                    view.findViewById(R.id.action_bar_show_camera).setVisibility(View.GONE);
                    view.findViewById(R.id.action_bar_show_map).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null when the activity is not a SonarTraceActivity or when it throws
     * WaypointException while fetching its editor.
     */
    private WaypointEditor getWaypointEditor() {
        Activity activity = getActivity();
        WaypointEditor editor = null;
        if (activity instanceof SonarTraceActivity) {
            SonarTraceActivity traceActivity = (SonarTraceActivity)activity;
            try {
                editor = traceActivity.getWaypointEditor();
            }
            catch (WaypointException e) {
                editor = null;
            }
        }
        return editor;
    }

    /**
     * The position marker is flat, so it turns with the map, and has z-index 1 to stay above the
     * waypoint markers; without bearing its rotation is 0.
     */
    private void updatePositionMarker(Location location) {
        if (location != null && map != null) {
            bearingIconShown.set(positionProvider.hasBearing(location));
            positionMarker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .rotation(bearingIconShown.get() ? location.getBearing() : 0)
                            .flat(true)
                            .draggable(false)
                            .anchor(0.5f, 0.5f)
                            .zIndex(1.0f)
                            .icon(positionIcon(bearingIconShown.get()))
            );
        }
    }

    /**
     * Updates that arrive while there is no map are dropped and lastLocation keeps its previous
     * value; otherwise the marker work is posted to the UI handler.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (map != null) {
            lastLocation = location;
            handler.post(updatePosition);
        }
    }

    /**
     * Keeps the follow mode and its button in step with camera moves, and acts as the map-ready
     * callback that wires up the whole map.
     */
    private class FollowController implements GoogleMap.OnCameraMoveStartedListener, OnMapReadyCallback {

        private Button followButton;

        /**
         * Cycles FREE to FOLLOW to FOLLOW_ROTATE and back to FOLLOW; only a user camera move
         * returns to FREE. Entering FOLLOW centres the camera at once.
         */
        public void toggleFollowMode() {
            switch (followMode) {
                case FREE:
                    followMode = FollowMode.FOLLOW;
                    followButton.setBackgroundResource(R.drawable.arrow_1);
                    followLocation(lastLocation);
                    break;
                case FOLLOW:
                    followMode = FollowMode.FOLLOW_ROTATE;
                    followButton.setBackgroundResource(R.drawable.arrow_2);
                    break;
                case FOLLOW_ROTATE:
                    followMode = FollowMode.FOLLOW;
                    followButton.setBackgroundResource(R.drawable.arrow_1);
                    followLocation(lastLocation);
                    break;
            }
        }

        @Override
        public void onCameraMoveStarted(int reason) {
            // Gestures and user-triggered animations such as the zoom buttons drop to FREE; moves
            // started by this code, like followLocation's animateCamera, report another reason and
            // keep the mode.
            if (reason == REASON_GESTURE || reason == REASON_API_ANIMATION) {
                followMode = FollowMode.FREE;
                followButton.setBackgroundResource(R.drawable.arrow_0);
            }
        }

        public void followLocation(Location location) {
            // Keeps the current zoom and tilt; the bearing is set only in FOLLOW_ROTATE, so in
            // FOLLOW the builder's unset bearing turns the map to north.
            if (location != null && (followMode == FollowMode.FOLLOW || followMode == FollowMode.FOLLOW_ROTATE)) {
                CameraPosition cameraPosition = map.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(cameraPosition.zoom)
                        .tilt(cameraPosition.tilt)
                        .target(new LatLng(location.getLatitude(), location.getLongitude()));
                if (followMode == FollowMode.FOLLOW_ROTATE)
                    builder.bearing(location.getBearing());
                map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }
        }

        public void setFollowButton(Button button) {
            followButton = button;
        }

        /**
         * The map is set before the store listener is added, so the first load reaching
         * showWaypoints already finds a map. The pending camera, position marker and any saved
         * spot are applied here, with the spot restored without camera animation.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            map.setOnMarkerClickListener(markerClickListener);
            map.setOnInfoWindowCloseListener(infoWindowCloseListener);
            map.setOnMarkerDragListener(markerDragListener);
            map.setInfoWindowAdapter(popupAdapter);
            map.setOnInfoWindowClickListener(infoWindowClickListener);
            map.setOnMapLongClickListener(mapLongClickListener);
            map.setOnCameraMoveStartedListener(this);
            if (pendingCamera != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(pendingCamera));
                pendingCamera = null;
            }
            updatePosition.run();
            UiSettings settings = map.getUiSettings();
            settings.setMapToolbarEnabled(false);
            settings.setZoomControlsEnabled(true);
            waypointStore.addListener(waypointListener);
            if (WaypointMapFragment.this.savedState != null && savedState.containsKey(BUNDLE_KEY_SELECTED_POSITION)) {
                animateCamera = false;
                mapLongClickListener.onMapLongClick(savedState.getParcelable(BUNDLE_KEY_SELECTED_POSITION));
                animateCamera = true;
            }
        }
    }

    /**
     * Starts the processor thread and creates the UI handler, the store and the location provider
     * that the view and map callbacks rely on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        processor.start();
        handler = new Handler();
        waypointStore = WaypointStore.open(activity);
        positionProvider = LocationProvider.getInstance(activity);
        lastLocation = positionProvider.getLastLocation();
        positionProvider.addListener(this);
        // Icon size in pixels is a fifth of the horizontal dpi; for example 400 xdpi gives 80 px.
        iconSize = (int)(activity.getResources().getDisplayMetrics().xdpi / 5);
    }

    /**
     * Lays the follow button over the map's bottom-right corner, chooses the starting camera and
     * asks for the map; onMapReady does the rest.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        Context context = rootView.getContext();
        RelativeLayout buttonParent = new RelativeLayout(context);

        Button arrowButton = new Button(context);
        arrowButton.setPadding(0, 0, 0, 0);
        followController.setFollowButton(arrowButton);
        arrowButton.setBackgroundResource(R.drawable.arrow_0);
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followController.toggleFollowMode();
            }
        });

        int size = context.getResources().getDimensionPixelSize(R.dimen.arrow_button_size);
        int inset = context.getResources().getDimensionPixelSize(R.dimen.arrow_button_margin);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, inset, inset);
        buttonParent.addView(arrowButton, params);

        // add the button layer on top of the rest
        rootView.addView(buttonParent);

        // A saved bundle takes precedence; otherwise the camera is read from preferences, which on
        // first use gives target 0,0, zoom 1, bearing 0 and tilt 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_MAP_POSITION))
                pendingCamera = savedInstanceState.getParcelable(BUNDLE_KEY_MAP_POSITION);
            savedState = savedInstanceState;
        }
        else {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("mapPosition", Context.MODE_PRIVATE);
            float latitude = sharedPref.getFloat("latitude", 0);
            float longitude = sharedPref.getFloat("longitude", 0);
            float zoom = sharedPref.getFloat("zoom", 1);
            float bearing = sharedPref.getFloat("bearing", 0);
            float tilt = sharedPref.getFloat("tilt", 0);
            pendingCamera = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .zoom(zoom)
                    .bearing(bearing)
                    .tilt(tilt)
                    .build();
        }

        markerTitle = getString(R.string.map_chart_point);
        // The map arrives in followController.onMapReady.
        getMapAsync(followController);

        setActionBarVisibility(View.GONE);

        return rootView;
    }

    /**
     * Drops the cached icons, marker references and the map, resets the showing flag, stores the
     * camera in preferences for the next onCreateView and removes every post queued on the UI
     * handler.
     */
    @Override
    public void onDestroyView() {
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
        if (markers != null)
            markers.clear();
        positionMarker = null;
        // A map view made again shows the waypoints afresh.
        processor.showing.set(false);
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            SharedPreferences.Editor edit = getActivity().getSharedPreferences("mapPosition",
                    Context.MODE_PRIVATE).edit();
            edit.putFloat("tilt", cameraPosition.tilt);
            edit.putFloat("bearing", cameraPosition.bearing);
            edit.putFloat("zoom", cameraPosition.zoom);
            // Latitude and longitude are stored as floats because onCreateView reads them back
            // with getFloat.
            edit.putFloat("latitude", (float) cameraPosition.target.latitude);
            edit.putFloat("longitude", (float) cameraPosition.target.longitude);
            edit.apply();
            map.clear();
            map = null;
        }
        setActionBarVisibility(View.VISIBLE);
        // Removing every queued post keeps marker, position and info-refresh runnables from
        // running after the map has been cleared.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Stops the processor thread and releases the store and location listeners registered in
     * onAttach and onMapReady.
     */
    @Override
    public void onDetach() {
        processor.quit();
        waypointStore.removeListener(waypointListener);
        waypointStore.close();
        positionProvider.removeListener(this);
        super.onDetach();
    }

    /**
     * Saves the camera and any open long-press spot; a selected waypoint is not saved here because
     * the store holds that selection.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (map != null)
            bundle.putParcelable(BUNDLE_KEY_MAP_POSITION, map.getCameraPosition());
        if (selectedMarker != null) {
            Object object = selectedMarker.getTag();
            if (object instanceof LatLng)
                bundle.putParcelable(BUNDLE_KEY_SELECTED_POSITION, (LatLng)object);
        }
    }

    /**
     * Does nothing while there is no map; otherwise hands the map image to the callback together
     * with the value 10.
     */
    public void takeSnapshot(final SnapshotCallback callback) {
        if (map != null)
            map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    callback.onSnapshot(bitmap, 10);
                }
            });
    }
}
