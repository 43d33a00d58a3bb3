// Stand-in for React Native's com.facebook.react.bridge.ReactContext. React Native's JS runtime and
// bridge cannot run on this JVM, so this context holds the native modules, the host activity and
// its lifecycle listeners, and hands out a device event emitter that logs each event (there is no
// JS to receive it).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The context native modules share: their registry, the current activity and its lifecycle.
 */
public class ReactContext extends ContextWrapper {

    private static final String TAG = "ReactNativeJS";

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArraySet<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter =
            (eventName, data) -> Log.i(TAG, "Event " + eventName + " with data " + data);
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The JS module of this interface. Only the device event emitter is had here; it logs each
     * event name and its data.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(deviceEventEmitter);
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    /**
     * Adds a native module under its name; a second module with a name already taken is an error.
     */
    public synchronized void registerNativeModule(NativeModule module) {
        NativeModule existing = nativeModules.get(module.getName());
        if (existing != null) {
            throw new IllegalStateException("Native module " + module.getClass().getName()
                    + " tried to override " + existing.getClass().getName() + " for module name " + module.getName());
        }
        nativeModules.put(module.getName(), module);
    }

    public synchronized <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : nativeModules.values()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    public synchronized NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public synchronized Collection<NativeModule> getNativeModules() {
        return Collections.unmodifiableList(new ArrayList<>(nativeModules.values()));
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    /**
     * The resumed host activity, or null when there is none.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = new WeakReference<>(null);
    }
}
