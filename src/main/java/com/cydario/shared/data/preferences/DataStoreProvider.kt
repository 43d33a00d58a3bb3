package com.cydario.shared.data.preferences

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences

import com.cydario.shared.util.BugReporter

import java.io.File

private const val DATA_STORE_FILE_NAME = "datastore/cydario.preferences_pb"

/**
 * DataStore allows one instance per file in a process, so every caller shares this one.
 */
private var dataStore: DataStore<Preferences>? = null

/**
 * Returns the process-wide DataStore, or null (reported to bugReporter) when it can't be made.
 */
@Synchronized
fun getDataStore(context: Context, bugReporter: BugReporter): DataStore<Preferences>? {
    dataStore?.let { return it }
    return try {
        PreferenceDataStoreFactory.create {
            File(context.applicationContext.filesDir, DATA_STORE_FILE_NAME)
        }.also { dataStore = it }
    } catch (e: Exception) {
        bugReporter.notify(e)
        null
    }
}
