/*
 * Keeps one app-wide instance tied to the application context. The first addListener registers the
 * updates callback with every enabled provider and the last removeListener unregisters it. In
 * between, each fix is stored in lastLocation and then passed to every listener. getLastLocation
 * works even with no listener registered, because it also asks each provider for its last known
 * fix.
 */
package com.selvirex.wi_fish.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device position from Android's LocationManager, shared by the whole app. Updates from every
 * enabled provider run while at least one listener is registered; listeners are called on the
 * main thread.
 */
public class LocationProvider {

    private static final String TAG = LocationProvider.class.getSimpleName();

    public interface LocationListener {
        void onLocationChanged(Location location);
    }

    private static LocationProvider instance;

    private final LocationManager manager;
    private final CopyOnWriteArrayList<LocationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This field is volatile because the main thread writes it while getLastLocation may read it
     * from any thread.
     */
    private volatile Location lastLocation;

    private final android.location.LocationListener updates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix is stored before the listeners run, so a listener that calls getLastLocation
            // already sees it.
            lastLocation = location;
            for (LocationListener listener : listeners) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationProvider(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The method is synchronized so two threads cannot build two instances. Using the application
     * context means no activity is held for the life of the process.
     */
    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The newest fix among the last update and every provider's last known location; null when
     * none is known.
     */
    public Location getLastLocation() {
        Location best = lastLocation;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // The strict comparison keeps the earlier candidate when two fix times are equal,
                // and lastLocation is the first candidate.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "No last location from " + provider + ": " + e.getMessage());
            }
        }
        return best;
    }

    public boolean hasBearing(Location location) {
        return location != null && location.hasBearing();
    }

    /**
     * The first listener starts the updates. A known position reaches the new listener at once.
     */
    public synchronized void addListener(LocationListener listener) {
        // addIfAbsent returns false for a listener already registered, so updates are never
        // requested twice. The requests use a 1000 ms minimum interval, a 0 m minimum distance and
        // the main looper. Only providers enabled at this moment are asked.
        if (listeners.addIfAbsent(listener) && listeners.size() == 1) {
            for (String provider : manager.getProviders(true)) {
                try {
                    manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.w(TAG, "No updates from " + provider + ": " + e.getMessage());
                }
            }
        }
        // This also runs when the listener was already registered, so adding it again redelivers
        // the current position.
        Location location = getLastLocation();
        if (location != null) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * The last listener stops the updates.
     */
    public synchronized void removeListener(LocationListener listener) {
        // remove returns false for an unknown listener, and updates stop only when the list has
        // just become empty.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            manager.removeUpdates(updates);
        }
    }
}
