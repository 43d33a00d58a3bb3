/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * A recorded location: the platform Location (public field mLocation, as the library has it) with
 * the library's own values (uuid, activity, motion state, battery, sample, geofence action). The
 * timestamp is the Location's time as ISO-8601 UTC; toJson() is built from these values.
 */
package com.transistorsoft.locationmanager.location;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class TSLocation {

    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public Location mLocation;

    private final String mUUID;
    private final String mActivityName;
    private final Integer mActivityConfidence;
    private final boolean mIsMoving;
    private Boolean mBatteryIsCharging;
    private Double mBatteryLevel;
    private boolean mSample;
    private String mGeofenceAction;

    public TSLocation(Location location, String uuid, String activityName, Integer activityConfidence,
                      boolean isMoving) {
        mLocation = location;
        mUUID = uuid;
        mActivityName = activityName;
        mActivityConfidence = activityConfidence;
        mIsMoving = isMoving;
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * Null when there is no platform location.
     */
    public String getTimestamp() {
        if (mLocation == null) {
            return null;
        }
        return TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(mLocation.getTime()));
    }

    public String getActivityName() {
        return mActivityName;
    }

    public Integer getActivityConfidence() {
        return mActivityConfidence;
    }

    public boolean isMoving() {
        return mIsMoving;
    }

    public Boolean getBatteryIsCharging() {
        return mBatteryIsCharging;
    }

    public void setBatteryIsCharging(Boolean batteryIsCharging) {
        mBatteryIsCharging = batteryIsCharging;
    }

    public Double getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(Double batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public boolean isSample() {
        return mSample;
    }

    public void setSample(boolean sample) {
        mSample = sample;
    }

    /**
     * The action ("ENTER", "EXIT", ...) of the geofence event this location belongs to, else null.
     */
    public String getGeofenceAction() {
        return mGeofenceAction;
    }

    public void setGeofenceAction(String geofenceAction) {
        mGeofenceAction = geofenceAction;
    }

    /**
     * Null values are left out; coords only when there is a platform location.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", mUUID);
        json.put("timestamp", getTimestamp());
        json.put("is_moving", mIsMoving);
        if (mLocation != null) {
            JSONObject coords = new JSONObject();
            coords.put("latitude", mLocation.getLatitude());
            coords.put("longitude", mLocation.getLongitude());
            coords.put("altitude", mLocation.getAltitude());
            // Boxed, so the float values are written as they are rather than widened to double.
            coords.put("accuracy", Float.valueOf(mLocation.getAccuracy()));
            coords.put("speed", Float.valueOf(mLocation.getSpeed()));
            coords.put("speed_accuracy", Float.valueOf(mLocation.getSpeedAccuracyMetersPerSecond()));
            json.put("coords", coords);
        }
        JSONObject activity = new JSONObject();
        activity.put("type", mActivityName);
        activity.put("confidence", mActivityConfidence);
        json.put("activity", activity);
        JSONObject battery = new JSONObject();
        battery.put("is_charging", mBatteryIsCharging);
        battery.put("level", mBatteryLevel);
        json.put("battery", battery);
        json.put("sample", mSample);
        return json;
    }
}
