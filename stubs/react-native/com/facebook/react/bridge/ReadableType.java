// Stand-in for React Native's com.facebook.react.bridge.ReadableType. React Native's JS runtime and
// bridge cannot run on this JVM; this enum names the kinds of value a ReadableMap or ReadableArray
// holds.
package com.facebook.react.bridge;

/**
 * Kind of a value in a ReadableMap or ReadableArray.
 */
public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array
}
