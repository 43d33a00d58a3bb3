// Stand-in for React Native's com.facebook.react.bridge.ReadableMap. React Native's JS runtime and
// bridge cannot run on this JVM (its native maps need its native libraries), so this is a plain
// interface; WritableNativeMap implements it over a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A string-keyed map of JS values.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    ReadableType getType(String name);

    String getString(String name);

    int getInt(String name);

    /**
     * The values as plain Java objects, nested maps and arrays included.
     */
    HashMap<String, Object> toHashMap();
}
