/*
 * Registers ForegroundServiceModule with React Native as this package's only native module and
 * adds no view managers. JavaScript reaches the module under the name ForegroundServiceModule.
 */
package com.cydario.cydario;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class ForegroundServicePackage implements ReactPackage {
	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Collections.<NativeModule>singletonList(new ForegroundServiceModule(reactContext));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}
}
