// Stand-in for React Native's com.facebook.react.bridge.WritableMap. React Native's JS runtime and
// bridge cannot run on this JVM, so this is a plain interface; WritableNativeMap implements it.
package com.facebook.react.bridge;

/**
 * A ReadableMap that can be filled.
 */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putNull(String key);

    void putMap(String key, ReadableMap value);

    void putArray(String key, ReadableArray value);
}
