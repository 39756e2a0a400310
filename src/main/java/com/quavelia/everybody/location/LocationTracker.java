package com.quavelia.everybody.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.logging.Logger;

/**
 * Asks once for the device location; the newest fix is kept for the whole process and read through
 * getLastKnownLocation, which search uses to rank and request nearby contacts.
 */
public class LocationTracker {
    private static Location lastLocation;
    private static LocationManager locationManager;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Logger.logInfo("LocationTracker - location received");
            lastLocation = location;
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

    /**
     * Requests one fix from the best enabled provider, and only when a location permission is
     * granted; without either nothing is requested.
     */
    public LocationTracker(MainActivity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }

    private void requestLocation() {
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Only enabled providers that the granted permission allows are considered.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Logger.logError(e);
        }
    }

    /**
     * The newest fix received, else the newest fix any enabled provider still has, else null (also
     * before any tracker was created or without a location permission).
     */
    public static Location getLastKnownLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        if (locationManager == null) {
            return null;
        }

        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Logger.logError(e);
        }
        return newest;
    }
}
