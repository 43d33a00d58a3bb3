/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * Receives heartbeat events; a single method, so a Kotlin lambda converts to it.
 */
package com.transistorsoft.locationmanager.adapter.callback;

import com.transistorsoft.locationmanager.event.HeartbeatEvent;

public interface TSHeartbeatCallback {

    void onHeartbeat(HeartbeatEvent event);
}
