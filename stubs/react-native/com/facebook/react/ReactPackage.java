// Stand-in for React Native's com.facebook.react.ReactPackage. React Native's JS runtime and bridge
// cannot run on this JVM, so this is a plain interface with the members the project implements.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/**
 * Supplies native modules and view managers to the ReactInstanceManager. ViewManager is raw, as the
 * project's packages declare it.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    @SuppressWarnings("rawtypes")
    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
