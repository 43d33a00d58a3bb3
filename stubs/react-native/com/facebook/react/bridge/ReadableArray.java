// Stand-in for React Native's com.facebook.react.bridge.ReadableArray. React Native's JS runtime and
// bridge cannot run on this JVM (its native arrays need its native libraries), so this is a plain
// interface; WritableNativeArray implements it over a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * A list of JS values.
 */
public interface ReadableArray {
    int size();

    boolean isNull(int index);

    ReadableType getType(int index);

    ReadableMap getMap(int index);

    /**
     * The values as plain Java objects, nested maps and arrays included.
     */
    ArrayList<Object> toArrayList();
}
