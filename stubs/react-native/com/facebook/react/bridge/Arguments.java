// Stand-in for React Native's com.facebook.react.bridge.Arguments. React Native's JS runtime and
// bridge cannot run on this JVM, so these helpers make the plain Java WritableNativeMap and
// WritableNativeArray and convert Bundles to and from them.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes JS maps and arrays and converts Bundles and Java collections into them.
 */
public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /**
     * The bundle's values as a map: strings, booleans, numbers (Integer as int, other numbers as
     * double), nested bundles as maps, lists as arrays, null as null.
     */
    @SuppressWarnings("deprecation")
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            put(map, key, bundle.get(key));
        }
        return map;
    }

    /**
     * The map's values as a bundle: Integer with putInt, other numbers with putDouble, strings,
     * booleans, nested maps as bundles, arrays as ArrayLists, null as a null string. Null gives
     * null.
     */
    public static Bundle toBundle(ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        return toBundle(readableMap.toHashMap());
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        if (objects != null) {
            for (Map.Entry<String, Object> entry : objects.entrySet()) {
                put(map, entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    @SuppressWarnings("rawtypes")
    public static WritableNativeArray makeNativeArray(List objects) {
        WritableNativeArray array = new WritableNativeArray();
        if (objects != null) {
            for (Object value : objects) {
                push(array, value);
            }
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Bundle toBundle(Map<String, Object> values) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Map) {
                bundle.putBundle(key, toBundle((Map<String, Object>) value));
            } else if (value instanceof List) {
                bundle.putSerializable(key, new ArrayList<>((List<Object>) value));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass().getName());
            }
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    private static void put(WritableMap map, String key, Object value) {
        if (value == null) {
            map.putNull(key);
        } else if (value instanceof String) {
            map.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            map.putInt(key, (Integer) value);
        } else if (value instanceof Number) {
            map.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof ReadableMap) {
            map.putMap(key, (ReadableMap) value);
        } else if (value instanceof ReadableArray) {
            map.putArray(key, (ReadableArray) value);
        } else if (value instanceof Bundle) {
            map.putMap(key, fromBundle((Bundle) value));
        } else if (value instanceof Map) {
            map.putMap(key, makeNativeMap((Map<String, Object>) value));
        } else if (value instanceof List) {
            map.putArray(key, makeNativeArray((List<?>) value));
        } else {
            // A Java array value in a Bundle reaches this throw in this stub, unlike React
            // Native's Arguments.fromBundle, which converts arrays into JS arrays.
            throw new IllegalArgumentException("Could not convert " + value.getClass().getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static void push(WritableArray array, Object value) {
        if (value == null) {
            array.pushNull();
        } else if (value instanceof String) {
            array.pushString((String) value);
        } else if (value instanceof Boolean) {
            array.pushBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            array.pushInt((Integer) value);
        } else if (value instanceof Number) {
            array.pushDouble(((Number) value).doubleValue());
        } else if (value instanceof ReadableMap) {
            array.pushMap((ReadableMap) value);
        } else if (value instanceof ReadableArray) {
            array.pushArray((ReadableArray) value);
        } else if (value instanceof Bundle) {
            array.pushMap(fromBundle((Bundle) value));
        } else if (value instanceof Map) {
            array.pushMap(makeNativeMap((Map<String, Object>) value));
        } else if (value instanceof List) {
            array.pushArray(makeNativeArray((List<?>) value));
        } else {
            throw new IllegalArgumentException("Could not convert " + value.getClass().getName());
        }
    }
}
