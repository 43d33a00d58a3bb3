/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * The library's log: TSLog.logger writes each message to android.util.Log with the tag
 * "TSLocationManager".
 */
package com.transistorsoft.locationmanager.logger;

import android.util.Log;

public class TSLog {

    private static final String TAG = "TSLocationManager";

    public static final Logger logger = new Logger();

    public static class Logger {

        public void debug(String message) {
            Log.d(TAG, message);
        }

        public void error(String message, Throwable throwable) {
            Log.e(TAG, message, throwable);
        }
    }
}
