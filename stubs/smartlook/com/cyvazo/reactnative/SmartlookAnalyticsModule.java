/*
 * Stand-in for the Smartlook analytics SDK's React Native wrapper (not served under this package).
 * A plain native module: the constructor SmartlookAnalyticsPackage calls and its JS name,
 * "SmartlookAnalytics". It records nothing and sends nothing.
 */
package com.cyvazo.reactnative;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SmartlookAnalyticsModule extends ReactContextBaseJavaModule {

    public static final String NAME = "SmartlookAnalytics";

    public SmartlookAnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
