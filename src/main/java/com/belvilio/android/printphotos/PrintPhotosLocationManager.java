/*
 * Registers one listener with the platform location service for both the GPS and network
 * providers, on behalf of a Record activity. It caches each fix passed to updateLocation and
 * forwards it to Record. start must run before stop, because stop uses the manager obtained in
 * start.
 */
package com.belvilio.android.printphotos;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belvilio.android.printphotos.activities.Record;

public class PrintPhotosLocationManager {
    
    /**
     * A minimum time and distance of zero ask the providers for updates as often as they produce
     * them.
     */
    public static final int GPS_UPDATE_TIME = 0;
    public static final int GPS_UPDATE_DISTANCE = 0;
    public static final int NETWORK_UPDATE_TIME = 0;
    public static final int NETWORK_UPDATE_DISTANCE = 0;
    
    private LocationManager mLocationManager;
    private PrintPhotosLocationListener mBelvilioLocationListener;
    private Record mRecord;
    private Location mLastKnownLocation;
    
    public PrintPhotosLocationManager(Record record) {
        mRecord = record;
        mBelvilioLocationListener = new PrintPhotosLocationListener(this);
    }

    public void start() {
        mLocationManager = (LocationManager) mRecord.getSystemService(Context.LOCATION_SERVICE);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_TIME, GPS_UPDATE_DISTANCE, mBelvilioLocationListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATE_TIME, NETWORK_UPDATE_DISTANCE, mBelvilioLocationListener);
    }

    public void stop() {
        mLocationManager.removeUpdates(mBelvilioLocationListener);
        // Clearing the cached fix makes getLastKnownLocation return null until a new update
        // arrives after the next start.
        mLastKnownLocation = null;
    }

    /**
     * Caches the fix before forwarding it, so Record can read the same value back through
     * getLastKnownLocation during the callback.
     */
    public void updateLocation(Location loc) {
        mLastKnownLocation = loc;
        mRecord.updateLocation(mLastKnownLocation);
    }
    
    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }
    
}
