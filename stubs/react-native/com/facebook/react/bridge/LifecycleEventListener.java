// Stand-in for React Native's com.facebook.react.bridge.LifecycleEventListener. React Native's JS
// runtime and bridge cannot run on this JVM; ReactContext calls these as the host activity resumes,
// pauses and is destroyed.
package com.facebook.react.bridge;

/**
 * Hears the host activity's lifecycle through the ReactContext.
 */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
