// Stand-in for React Native's com.facebook.react.ReactApplication. React Native's JS runtime and
// bridge cannot run on this JVM, so this is a plain interface with the member the project calls.
package com.facebook.react;

/**
 * Implemented by the Application that owns the ReactNativeHost.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
