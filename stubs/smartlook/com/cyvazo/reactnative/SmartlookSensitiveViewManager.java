/*
 * Stand-in for the Smartlook analytics SDK's React Native wrapper (not served under this package).
 * A plain view manager: the constructor SmartlookAnalyticsPackage calls and its JS name,
 * "SmartlookSensitiveView". No views are made or recorded.
 */
package com.cyvazo.reactnative;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

public class SmartlookSensitiveViewManager extends ViewManager<View, Object> {

    public static final String NAME = "SmartlookSensitiveView";

    public SmartlookSensitiveViewManager(ReactApplicationContext reactContext) {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
