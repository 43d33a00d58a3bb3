/*
 * Static helpers that read, write and remove long and int values in the app's default
 * SharedPreferences, fetched through MainApplication's context on every call. Each method catches
 * any exception and logs it, so failed writes or removals go unnoticed by callers and failed reads
 * return the default. getLongAsDateStr builds on getLong, turning a stored positive timestamp into
 * a date string through DateUtil.
 */
package com.cydario.cydario.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cydario.cydario.MainApplication;

public class SharedPrefsUtil {
    private static final String TAG = SharedPrefsUtil.class.getSimpleName();

    public static void putLong(String key, long val) {
        try {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MainApplication.getAppContext());
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, val);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getLong already sees the new value.
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "error updating long", e);
        }
    }

    /**
     * With a -1 default, an absent key and a stored -1 look the same to callers.
     */
    public static long getLong(String key) {
        return getLong(key, -1);
    }

    public static long getLong(String key, long defValue) {
        // Starting from defValue means a failed read, such as a ClassCastException when the key
        // holds another type, still returns the caller's default.
        long result = defValue;
        try {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MainApplication.getAppContext());
            result = prefs.getLong(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "error reading long", e);
        }
        return result;
    }

    public static void clearLong(String key) {
        try {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MainApplication.getAppContext());
            final SharedPreferences.Editor editor = prefs.edit();
            // remove ignores the value's type, so this body is identical to clearInt.
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "error clearing long", e);
        }
    }

    public static void putInt(String key, int val) {
        try {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MainApplication.getAppContext());
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, val);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "error updating int", e);
        }
    }

    public static int getInt(String key) {
        // As with getLong, -1 is the result for an unset key.
        return getInt(key, -1);
    }

    public static int getInt(String key, int defValue) {
        int result = defValue;
        try {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MainApplication.getAppContext());
            result = prefs.getInt(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "error reading int", e);
        }
        return result;
    }

    public static void clearInt(String key) {
        try {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MainApplication.getAppContext());
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "error clearing int", e);
        }
    }

    public static String getLongAsDateStr(String key) {
        String result = null;
        try {
            long timestamp = getLong(key);
            // An unset key reads as -1 and fails this check, so the method returns null; zero and
            // negative stored values also return null.
            if (timestamp > 0) {
                result = DateUtil.timestampToDateStr(timestamp);
            }
        } catch (Exception e) {
            Log.e(TAG, "error converting long to date string", e);
        }
        return result;
    }
}
