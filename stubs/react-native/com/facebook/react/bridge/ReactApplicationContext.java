// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext. React Native's JS
// runtime and bridge cannot run on this JVM; this is the ReactContext the ReactInstanceManager
// stand-in creates over the application.
package com.facebook.react.bridge;

import android.content.Context;

/**
 * The app-wide ReactContext, based on the application context.
 */
public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
