/*
 * Each typed method builds a preferences key of its type from the string name and goes through one
 * of four private helpers. get reads the current snapshot, getSync blocks the calling thread on
 * that read, and put and clear block on a DataStore edit. All instances that share one DataStore
 * see the same values.
 */
package com.cydario.shared.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Typed key-value access to a preferences DataStore. Writes and clears block until the value is
 * stored, so a read right after them sees the change. Missing keys read as null, or as the given
 * default.
 */
class KeyValueStorage(private val dataStore: DataStore<Preferences>) {

    fun putLong(key: String, value: Long) = put(longPreferencesKey(key), value)

    fun getLongSync(key: String): Long? = getSync(longPreferencesKey(key))

    /**
     * The default applies only when the key is missing; a stored value, including 0, is returned
     * as it is.
     */
    fun getLongSync(key: String, defaultValue: Long): Long = getLongSync(key) ?: defaultValue

    fun clearLong(key: String) = clear(longPreferencesKey(key))

    fun putInt(key: String, int: Int) = put(intPreferencesKey(key), int)

    suspend fun getInt(key: String): Int? = get(intPreferencesKey(key))

    fun getIntSync(key: String): Int? = getSync(intPreferencesKey(key))

    fun getIntSync(key: String, defaultValue: Int): Int = getIntSync(key) ?: defaultValue

    fun clearInt(key: String) = clear(intPreferencesKey(key))

    fun putString(key: String, value: String) = put(stringPreferencesKey(key), value)

    /**
     * A null key returns null without reading the store.
     */
    suspend fun getString(key: String?): String? = key?.let { get(stringPreferencesKey(it)) }

    /**
     * The default is returned both when the key is null and when nothing is stored under it.
     */
    suspend fun getString(key: String?, defaultValue: String?): String? = getString(key) ?: defaultValue

    fun getStringSync(key: String): String? = getSync(stringPreferencesKey(key))

    fun getStringSync(key: String, defaultValue: String): String = getStringSync(key) ?: defaultValue

    fun clearString(key: String) = clear(stringPreferencesKey(key))

    fun putBoolean(key: String, boolean: Boolean) = put(booleanPreferencesKey(key), boolean)

    suspend fun getBoolean(key: String): Boolean? = get(booleanPreferencesKey(key))

    fun getBooleanSync(key: String): Boolean? = getSync(booleanPreferencesKey(key))

    fun getBooleanSync(key: String, defaultValue: Boolean): Boolean = getBooleanSync(key) ?: defaultValue

    fun clearBoolean(key: String) = clear(booleanPreferencesKey(key))

    /**
     * first() takes the current snapshot and does not wait for later changes.
     */
    private suspend fun <T> get(key: Preferences.Key<T>): T? = dataStore.data.first()[key]

    /**
     * runBlocking blocks the calling thread until the read finishes, including disk access on the
     * first read.
     */
    private fun <T> getSync(key: Preferences.Key<T>): T? = runBlocking { get(key) }

    private fun <T> put(key: Preferences.Key<T>, value: T) {
        // edit is an atomic read-modify-write that returns once the change is persisted, which is
        // what makes a following read see it.
        runBlocking { dataStore.edit { preferences -> preferences[key] = value } }
    }

    private fun <T> clear(key: Preferences.Key<T>) {
        // Removing a key that is not stored leaves the other entries unchanged.
        runBlocking { dataStore.edit { preferences -> preferences.remove(key) } }
    }
}
