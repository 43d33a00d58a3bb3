/*
 * Stores, reads and clears values through SharedPrefsUtil and KeyValueStorageUtil, and checks the
 * defaults each returns for cleared or missing keys. Each test writes its keys before reading
 * them. The same keys are then cleared and read back, so the stores are left without them.
 */
package com.cydario.cydario

import com.cydario.cydario.util.DateUtil
import com.cydario.cydario.util.KeyValueStorageUtil
import com.cydario.cydario.util.SharedPrefsUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoredValuesTest {

    @Test
    fun sharedPrefsStoreReadWithDefaultsAndClear() {
        SharedPrefsUtil.putLong("time", 1_700_000_000_000)
        SharedPrefsUtil.putInt("days", 7)
        assertEquals(1_700_000_000_000, SharedPrefsUtil.getLong("time"))
        assertEquals(7, SharedPrefsUtil.getInt("days"))
        // Compared with DateUtil's own formatting of the same timestamp, so the test does not
        // depend on the date format.
        assertEquals(DateUtil.timestampToDateStr(1_700_000_000_000), SharedPrefsUtil.getLongAsDateStr("time"))
        // A value of another type reads as the default.
        assertEquals(5L, SharedPrefsUtil.getLong("days", 5))

        SharedPrefsUtil.clearLong("time")
        SharedPrefsUtil.clearInt("days")
        // With no default given, getLong returns -1 for a cleared key.
        assertEquals(-1L, SharedPrefsUtil.getLong("time"))
        assertEquals(3, SharedPrefsUtil.getInt("days", 3))
        assertNull(SharedPrefsUtil.getLongAsDateStr("time"))
        // A stored 0, like a missing key, reads as no date string.
        SharedPrefsUtil.putLong("time", 0)
        assertNull(SharedPrefsUtil.getLongAsDateStr("time"))
    }

    @Test
    fun keyValueStorageStoreReadWithDefaultsAndClear() {
        KeyValueStorageUtil.putLong("kv_long", 42)
        KeyValueStorageUtil.putInt("kv_int", 7)
        KeyValueStorageUtil.putString("kv_string", "text")
        KeyValueStorageUtil.putBoolean("kv_boolean", true)
        // The Sync readers return directly. getString is called inside runBlocking.
        assertEquals(42L, KeyValueStorageUtil.getLongSync("kv_long", -1))
        assertEquals(7, KeyValueStorageUtil.getIntSync("kv_int"))
        assertEquals("text", runBlocking { KeyValueStorageUtil.getString("kv_string") })
        assertEquals(true, KeyValueStorageUtil.getBooleanSync("kv_boolean"))

        KeyValueStorageUtil.clearLong("kv_long")
        KeyValueStorageUtil.clearInt("kv_int")
        KeyValueStorageUtil.clearString("kv_string")
        KeyValueStorageUtil.clearBoolean("kv_boolean")
        assertEquals(-1L, KeyValueStorageUtil.getLongSync("kv_long", -1))
        assertEquals(3, KeyValueStorageUtil.getIntSync("kv_int", 3))
        // A cleared string falls back to the default given.
        assertEquals("none", KeyValueStorageUtil.getStringSync("kv_string", "none"))
        // A null key reads as null instead of failing.
        assertNull(runBlocking { KeyValueStorageUtil.getString(null) })
        assertFalse(KeyValueStorageUtil.getBooleanSync("kv_boolean", false))
    }
}
