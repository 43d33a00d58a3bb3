/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * An activity change: the activity name ("still", "in_vehicle", ...) and the detected activity
 * (may be null); toJson() is built from them.
 */
package com.transistorsoft.locationmanager.event;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChangeEvent {

    private final String mActivityName;
    private final DetectedActivity mDetectedActivity;

    public ActivityChangeEvent(String activityName, DetectedActivity detectedActivity) {
        mActivityName = activityName;
        mDetectedActivity = detectedActivity;
    }

    public String getActivityName() {
        return mActivityName;
    }

    public DetectedActivity getDetectedActivity() {
        return mDetectedActivity;
    }

    /**
     * Null values are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("activity", mActivityName);
        if (mDetectedActivity != null) {
            JSONObject detectedActivity = new JSONObject();
            detectedActivity.put("type", mDetectedActivity.getActivityType());
            detectedActivity.put("transition_type", mDetectedActivity.getTransitionType());
            json.put("detected_activity", detectedActivity);
        }
        return json;
    }
}
