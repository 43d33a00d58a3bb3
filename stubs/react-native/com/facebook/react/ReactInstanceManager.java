// Stand-in for React Native's com.facebook.react.ReactInstanceManager. React Native's JS runtime and
// bridge cannot run on this JVM, so this manager creates the React context and the packages' native
// modules and view managers (no JS bundle is loaded) and forwards the host's lifecycle to it.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates the one ReactApplicationContext of the app from its packages.
 */
public class ReactInstanceManager {

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<String> viewManagerNames = new ArrayList<>();
    private volatile ReactApplicationContext currentReactContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = new ArrayList<>(packages);
    }

    public List<ReactPackage> getPackages() {
        return Collections.unmodifiableList(packages);
    }

    /**
     * The context, or null until createReactContextInBackground has run.
     */
    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * Creates the context and every package's native modules and view managers, once. There is no
     * JS bundle to load, so this runs at once on the calling thread.
     */
    @SuppressWarnings("rawtypes")
    public synchronized void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.registerNativeModule(module);
                Log.i("ReactInstanceManager", "Registered native module " + module.getName());
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
                viewManagerNames.add(viewManager.getName());
            }
        }
        currentReactContext = context;
    }

    /**
     * Names of the view managers the packages supplied, empty until the context is created.
     */
    public synchronized List<String> getViewManagerNames() {
        return new ArrayList<>(viewManagerNames);
    }

    public void onHostResume(Activity activity) {
        ReactContext context = currentReactContext;
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    /**
     * Forwarded only for the context's current activity, so an older activity pausing late does
     * not pause the one in front.
     */
    public void onHostPause(Activity activity) {
        ReactContext context = currentReactContext;
        if (context != null && context.getCurrentActivity() == activity) {
            context.onHostPause();
        }
    }

    /**
     * Forwarded only for the context's current activity, so an older activity being destroyed
     * late does not clear the one in front.
     */
    public void onHostDestroy(Activity activity) {
        ReactContext context = currentReactContext;
        if (context != null && context.getCurrentActivity() == activity) {
            context.onHostDestroy();
        }
    }
}
