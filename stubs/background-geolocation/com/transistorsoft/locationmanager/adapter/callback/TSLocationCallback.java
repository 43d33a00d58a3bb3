/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * Receives locations (and motion changes), or a location error code.
 */
package com.transistorsoft.locationmanager.adapter.callback;

import com.transistorsoft.locationmanager.location.TSLocation;

public interface TSLocationCallback {

    void onLocation(TSLocation location);

    void onError(Integer errorCode);
}
