// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule. React Native's JS
// runtime and bridge cannot run on this JVM, so this base class only keeps the module's context.
package com.facebook.react.bridge;

import android.app.Activity;

/**
 * A native module that keeps the ReactApplicationContext it was made with.
 */
public abstract class ReactContextBaseJavaModule extends BaseJavaModule {

    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    @Override
    public abstract String getName();

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    /**
     * The context's current activity, or null when none is resumed.
     */
    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
