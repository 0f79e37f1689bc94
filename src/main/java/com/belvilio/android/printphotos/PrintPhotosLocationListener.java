/*
 * Forwards every location fix the platform delivers to PrintPhotosLocationManager.updateLocation
 * and keeps no state beyond the manager given at construction.
 */
package com.belvilio.android.printphotos;

import android.location.Location;
import android.location.LocationListener;

/**
 * Hands each location fix to the manager.
 */
public class PrintPhotosLocationListener implements LocationListener {

    private final PrintPhotosLocationManager mLocationManager;

    public PrintPhotosLocationListener(PrintPhotosLocationManager locationManager) {
        mLocationManager = locationManager;
    }

    public void onLocationChanged(Location location) {
        mLocationManager.updateLocation(location);
    }
}
