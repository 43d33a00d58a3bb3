// Stand-in for React Native's com.facebook.react.ReactNativeHost. React Native's JS runtime and
// bridge cannot run on this JVM, so this host only builds the ReactInstanceManager from the app's
// packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Owns the app's one ReactInstanceManager, made on first request from getPackages().
 */
public abstract class ReactNativeHost {

    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }
}
