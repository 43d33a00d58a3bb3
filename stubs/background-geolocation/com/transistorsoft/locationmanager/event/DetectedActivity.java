/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * The detected activity behind an activity change: its type and transition codes (either may be
 * null).
 */
package com.transistorsoft.locationmanager.event;

public class DetectedActivity {

    private final Integer mActivityType;
    private final Integer mTransitionType;

    public DetectedActivity(Integer activityType, Integer transitionType) {
        mActivityType = activityType;
        mTransitionType = transitionType;
    }

    public Integer getActivityType() {
        return mActivityType;
    }

    public Integer getTransitionType() {
        return mTransitionType;
    }
}
