// Stand-in for React Native's com.facebook.react.bridge.BaseJavaModule. React Native's JS runtime and
// bridge cannot run on this JVM, so this is a plain base class of the Java native modules.
package com.facebook.react.bridge;

/**
 * Base of a native module written in Java or Kotlin.
 */
public abstract class BaseJavaModule implements NativeModule {
}
