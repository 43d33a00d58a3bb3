// Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule. React Native's JS runtime
// and bridge cannot run on this JVM; this marker interface names the JS modules ReactContext hands
// out.
package com.facebook.react.bridge;

/**
 * Marks an interface whose calls go to JS.
 */
public interface JavaScriptModule {
}
