/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * A geofence crossing: the geofence and the location where it happened (its geofence action says
 * what happened); toJson() is built from them.
 */
package com.transistorsoft.locationmanager.event;

import com.transistorsoft.locationmanager.geofence.TSGeofence;
import com.transistorsoft.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceEvent {

    private final TSGeofence mGeofence;
    private final TSLocation mLocation;

    public GeofenceEvent(TSGeofence geofence, TSLocation location) {
        mGeofence = geofence;
        mLocation = location;
    }

    public TSGeofence getGeofence() {
        return mGeofence;
    }

    public TSLocation getLocation() {
        return mLocation;
    }

    /**
     * Null values are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (mGeofence != null) {
            json.put("identifier", mGeofence.getIdentifier());
        }
        if (mLocation != null) {
            json.put("action", mLocation.getGeofenceAction());
            json.put("location", mLocation.toJson());
        }
        return json;
    }
}
