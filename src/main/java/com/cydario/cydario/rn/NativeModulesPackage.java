package com.cydario.cydario.rn;

import com.cydario.cydario.rngooglesignin.NativeGoogleSignInModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers NativeTrackingModuleBridgeModule and NativeGoogleSignInModule with React Native. The
 * package has no views, so the list of view managers is empty.
 */
public class NativeModulesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new NativeTrackingModuleBridgeModule(reactContext),
                new NativeGoogleSignInModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
