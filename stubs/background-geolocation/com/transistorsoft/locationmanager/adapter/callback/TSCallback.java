/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * Result of BackgroundGeolocation.ready(): success, or failure with a message.
 */
package com.transistorsoft.locationmanager.adapter.callback;

public interface TSCallback {

    void onSuccess();

    void onFailure(String errorMessage);
}
