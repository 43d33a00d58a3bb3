/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * The adapter: one instance per process. It keeps the latest callback given for each event type
 * (registering again replaces it) and is ready at once. There is no location hardware behind it:
 * the fire* methods are the device's part, and deliver an event to the kept callback on the
 * caller's thread; an event with no callback kept is dropped.
 */
package com.transistorsoft.locationmanager.adapter;

import android.content.Context;

import com.transistorsoft.locationmanager.adapter.callback.TSActivityChangeCallback;
import com.transistorsoft.locationmanager.adapter.callback.TSCallback;
import com.transistorsoft.locationmanager.adapter.callback.TSGeofenceCallback;
import com.transistorsoft.locationmanager.adapter.callback.TSHeartbeatCallback;
import com.transistorsoft.locationmanager.adapter.callback.TSLocationCallback;
import com.transistorsoft.locationmanager.event.ActivityChangeEvent;
import com.transistorsoft.locationmanager.event.GeofenceEvent;
import com.transistorsoft.locationmanager.event.HeartbeatEvent;
import com.transistorsoft.locationmanager.location.TSLocation;

public class BackgroundGeolocation {

    private static BackgroundGeolocation sInstance;

    private volatile TSLocationCallback mLocationCallback;
    private volatile TSLocationCallback mMotionChangeCallback;
    private volatile TSHeartbeatCallback mHeartbeatCallback;
    private volatile TSActivityChangeCallback mActivityChangeCallback;
    private volatile TSGeofenceCallback mGeofenceCallback;

    private BackgroundGeolocation() {
    }

    /**
     * The context is not needed by the stand-in; the same instance is returned for every call.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BackgroundGeolocation();
        }
        return sInstance;
    }

    public void onLocation(TSLocationCallback callback) {
        mLocationCallback = callback;
    }

    public void onMotionChange(TSLocationCallback callback) {
        mMotionChangeCallback = callback;
    }

    public void onHeartbeat(TSHeartbeatCallback callback) {
        mHeartbeatCallback = callback;
    }

    public void onActivityChange(TSActivityChangeCallback callback) {
        mActivityChangeCallback = callback;
    }

    public void onGeofence(TSGeofenceCallback callback) {
        mGeofenceCallback = callback;
    }

    public void ready(TSCallback callback) {
        callback.onSuccess();
    }

    // region device side

    public void fireLocation(TSLocation location) {
        TSLocationCallback callback = mLocationCallback;
        if (callback != null) {
            callback.onLocation(location);
        }
    }

    public void fireLocationError(int errorCode) {
        TSLocationCallback callback = mLocationCallback;
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    public void fireMotionChange(TSLocation location) {
        TSLocationCallback callback = mMotionChangeCallback;
        if (callback != null) {
            callback.onLocation(location);
        }
    }

    public void fireHeartbeat(HeartbeatEvent event) {
        TSHeartbeatCallback callback = mHeartbeatCallback;
        if (callback != null) {
            callback.onHeartbeat(event);
        }
    }

    public void fireActivityChange(ActivityChangeEvent event) {
        TSActivityChangeCallback callback = mActivityChangeCallback;
        if (callback != null) {
            callback.onActivityChange(event);
        }
    }

    public void fireGeofence(GeofenceEvent event) {
        TSGeofenceCallback callback = mGeofenceCallback;
        if (callback != null) {
            callback.onGeofence(event);
        }
    }

    // endregion device side
}
