/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * A geofence, named by its identifier.
 */
package com.transistorsoft.locationmanager.geofence;

public class TSGeofence {

    private final String mIdentifier;

    public TSGeofence(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
