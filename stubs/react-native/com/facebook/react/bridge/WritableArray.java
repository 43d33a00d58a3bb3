// Stand-in for React Native's com.facebook.react.bridge.WritableArray. React Native's JS runtime and
// bridge cannot run on this JVM, so this is a plain interface; WritableNativeArray implements it.
package com.facebook.react.bridge;

/**
 * A ReadableArray that can be appended to.
 */
public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushBoolean(boolean value);

    void pushNull();

    void pushMap(ReadableMap value);

    void pushArray(ReadableArray value);
}
