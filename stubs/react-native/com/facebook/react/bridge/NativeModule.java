// Stand-in for React Native's com.facebook.react.bridge.NativeModule. React Native's JS runtime and
// bridge cannot run on this JVM, so a native module here is an object known by its name.
package com.facebook.react.bridge;

/**
 * A module JS reaches by getName().
 */
public interface NativeModule {
    String getName();
}
