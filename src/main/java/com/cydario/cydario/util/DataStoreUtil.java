package com.cydario.cydario.util;

/**
 * Static wrappers over KeyValueStorageUtil's DataStore for the Java callers. Reads block until
 * the value is read.
 */
public class DataStoreUtil {

    /**
     * A missing key reads as -1.
     */
    public static long getLongSync(String key) {
        return KeyValueStorageUtil.INSTANCE.getLongSync(key, -1);
    }

    public static void putLong(String key, long value) {
        KeyValueStorageUtil.INSTANCE.putLong(key, value);
    }

    public static void clearLong(String key) {
        KeyValueStorageUtil.INSTANCE.clearLong(key);
    }

    public static void putInt(String key, int value) {
        KeyValueStorageUtil.INSTANCE.putInt(key, value);
    }

    public static int getIntSync(String key, int defaultValue) {
        return KeyValueStorageUtil.INSTANCE.getIntSync(key, defaultValue);
    }
}
