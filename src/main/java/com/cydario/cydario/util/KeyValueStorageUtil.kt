/*
 * Gives app code one process-wide key-value store for longs, ints, strings and booleans by
 * forwarding each call to a single KeyValueStorage that is built lazily on first use. If
 * getDataStore returns null, every getter yields null or its supplied default, and every put or
 * clear does nothing.
 */
package com.cydario.cydario.util

import com.cydario.cydario.MainApplication
import com.cydario.shared.data.preferences.KeyValueStorage
import com.cydario.shared.data.preferences.getDataStore

object KeyValueStorageUtil {
    /**
     * Kotlin's lazy computes this once and caches the result, including null, so a data store that
     * is missing on first access stays absent for the rest of the process.
     * MainApplication.appContext is read at that moment and must already be set.
     */
    private val keyValueStorage: KeyValueStorage? by lazy {
        val dataStore = getDataStore(
            MainApplication.appContext,
            BugsnagReporter
        )
        dataStore?.let { KeyValueStorage(it) }
    }

    /**
     * Returns null when no storage exists, so callers can tell a skipped write from one that was
     * handed on to KeyValueStorage.
     */
    fun putLong(key: String, value: Long): Unit? {
        return keyValueStorage?.putLong(key, value)
    }

    fun getLongSync(key: String): Long? {
        return keyValueStorage?.getLongSync(key)
    }

    fun getLongSync(key: String, defaultValue: Long): Long {
        // The elvis covers both a missing store and a null inner result: with no store,
        // getLongSync("k", 5L) returns 5.
        return keyValueStorage?.getLongSync(key, defaultValue) ?: defaultValue
    }

    fun clearLong(key: String): Unit? {
        return keyValueStorage?.clearLong(key)
    }

    fun putInt(key: String, value: Int): Unit? {
        return keyValueStorage?.putInt(key, value)
    }

    fun getIntSync(key: String): Int? {
        return keyValueStorage?.getIntSync(key)
    }

    fun getIntSync(key: String, defaultValue: Int): Int {
        return keyValueStorage?.getIntSync(key, defaultValue) ?: defaultValue
    }

    fun clearInt(key: String): Unit? {
        return keyValueStorage?.clearInt(key)
    }

    fun putString(key: String, value: String): Unit? {
        return keyValueStorage?.putString(key, value)
    }

    suspend fun getString(key: String?): String? {
        return keyValueStorage?.getString(key)
    }

    suspend fun getString(key: String?, defaultValue: String?): String? {
        return keyValueStorage?.getString(key, defaultValue) ?: defaultValue
    }

    fun getStringSync(key: String): String? {
        return keyValueStorage?.getStringSync(key)
    }

    fun getStringSync(key: String, defaultValue: String): String {
        return keyValueStorage?.getStringSync(key, defaultValue) ?: defaultValue
    }

    fun clearString(key: String): Unit? {
        return keyValueStorage?.clearString(key)
    }

    fun putBoolean(key: String, value: Boolean): Unit? {
        return keyValueStorage?.putBoolean(key, value)
    }

    fun getBooleanSync(key: String): Boolean? {
        return keyValueStorage?.getBooleanSync(key)
    }

    fun getBooleanSync(key: String, defaultValue: Boolean): Boolean {
        return keyValueStorage?.getBooleanSync(key, defaultValue) ?: defaultValue
    }

    fun clearBoolean(key: String): Unit? {
        return keyValueStorage?.clearBoolean(key)
    }
}
