/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * A heartbeat with the last known location (may be null); toJson() is built from it.
 */
package com.transistorsoft.locationmanager.event;

import com.transistorsoft.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatEvent {

    private final TSLocation mLocation;

    public HeartbeatEvent(TSLocation location) {
        mLocation = location;
    }

    public TSLocation getLocation() {
        return mLocation;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (mLocation != null) {
            json.put("location", mLocation.toJson());
        }
        return json;
    }
}
