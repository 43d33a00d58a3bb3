// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule. React
// Native's JS runtime and bridge cannot run on this JVM, so only its emitter interface is here;
// ReactContext.getJSModule gives an emitter that logs each event.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * Holder of the device event emitter interface.
 */
public class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    /**
     * Sends an event with its data to JS listeners.
     */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
