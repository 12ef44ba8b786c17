/*
 * Implements LocationListener. requestLocationUpdate pushes the newest cached fix at once, then
 * asks every enabled provider for one fresh fix on the main looper. Both paths end in
 * onLocationChanged, which is the only place the model's coordinates and the ad manager's user
 * location are set. The model must already hold an ad manager and a behaviour, or fixes are
 * dropped.
 */
package com.bellemex.adspace.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.bellemex.adspace.AdSpaceModel;
import com.bellemex.internal.capability.CapabilityManager;

/**
 * Keeps the ad space's user location current: the newest last known fix at once, then one fresh
 * update. While the ad space's GPS is on, each fix goes to the model and to the ad manager's
 * requests.
 */
public class AdLocationManager implements LocationListener {

    private final Context context;
    private final AdSpaceModel model;

    public AdLocationManager(Context context, AdSpaceModel model) {
        this.context = context;
        this.model = model;
    }

    /**
     * Does nothing without a location permission.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdate() {
        // Either fine or coarse location permission is enough to go on.
        if (!CapabilityManager.isFineLocationCapabilityPermitted(context)
                && !CapabilityManager.isCoarseLocationCapabilityPermitted(context)) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        Location newest = null;
        // Only providers that are enabled now are checked, and the fix with the latest time wins.
        // For example, a GPS fix from 10 s ago beats a network fix from 60 s ago.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // newest may still be null when no provider has a cached fix. onLocationChanged ignores a
        // null fix.
        onLocationChanged(newest);
        for (String provider : locationManager.getProviders(true)) {
            // One single update is requested per enabled provider, so each fix that arrives calls
            // onLocationChanged on the main thread once more.
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that fails any check is dropped, not kept for later: a missing ad manager or GPS
        // turned off loses it.
        if (location != null && model.getAdManager() != null && model.getAdBehaviour().isGpsEnabled()) {
            model.setCoordinates(location);
            model.getAdManager().setCurrentUserLocation(location);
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
}
