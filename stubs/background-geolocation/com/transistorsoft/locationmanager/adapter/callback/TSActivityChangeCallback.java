/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * Receives activity change events; a single method, so a Kotlin lambda converts to it.
 */
package com.transistorsoft.locationmanager.adapter.callback;

import com.transistorsoft.locationmanager.event.ActivityChangeEvent;

public interface TSActivityChangeCallback {

    void onActivityChange(ActivityChangeEvent event);
}
