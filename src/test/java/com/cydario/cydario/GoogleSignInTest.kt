/*
 * Checks that NativeGoogleSignInModule resolves a sign-in from an account on the device, signs
 * out, and rejects when there is no activity or no account. Every call goes through run, which
 * passes a RecordingPromise and then idles the main looper, so work posted to the main thread has
 * finished before the assertions read the promise. The @Before hook turns off the platform
 * credential service so that credential requests reach the provider declared in the manifest.
 */
package com.cydario.cydario

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import android.util.Base64
import androidx.credentials.exceptions.NoCredentialException
import com.cydario.cydario.rngooglesignin.NativeGoogleSignInModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {

    /** The JS caller's part: records how the promise was settled. */
    private class RecordingPromise : Promise {
        /**
         * Stays true after a resolve with null. The sign-out check relies on this, since it never
         * inspects the resolved value.
         */
        var settled = false
        var value: Any? = null
        var error: Throwable? = null

        override fun resolve(value: Any?) {
            settled = true
            this.value = value
        }

        /**
         * Both reject forms record only the throwable; the code string is dropped.
         */
        override fun reject(code: String?, throwable: Throwable?) = reject(throwable)

        override fun reject(throwable: Throwable?) {
            settled = true
            error = throwable
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun deviceWithoutPlatformCredentialService() {
        // Robolectric registers a platform credential service that never answers; a device without
        // one makes androidx.credentials use the provider named in the manifest.
        ShadowServiceManager.setServiceAvailability("credential", false)
    }

    private fun module() = MainApplication.getCurrentReactContext()!!
        .getNativeModule("NativeGoogleSignInModule") as NativeGoogleSignInModule

    /**
     * Only work that has settled by the time idle returns is visible; a promise settled later
     * reads as unsettled.
     */
    private fun run(call: (Promise) -> Unit) = RecordingPromise().also {
        call(it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signInResolvesTheGoogleAccountAndSignOutResolves() {
        shadowOf(AccountManager.get(app)).addAccount(Account("jane.doe@example.com", "com.google"))
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The only activity has been set up, and an account of type com.google exists, so the
        // sign-in resolves with a map.
        val user = run { module().signIn("web-client", "nonce-1", it) }.value as ReadableMap
        assertEquals("google", user.getString("federationType"))
        // The expected name is the part of the account's email before the @.
        assertEquals("jane.doe", user.getString("name"))
        assertEquals("jane.doe@example.com", user.getString("email"))
        // The token has the three dot-separated parts of a JWT. The second part is URL-safe Base64
        // JSON, decoded here to check aud, nonce and email against the call's arguments.
        val payload = JSONObject(String(Base64.decode(user.getString("token")!!.split(".")[1], Base64.URL_SAFE)))
        assertEquals("web-client", payload.getString("aud"))
        assertEquals("nonce-1", payload.getString("nonce"))
        assertEquals("jane.doe@example.com", payload.getString("email"))

        val signOut = run { module().signOut(it) }
        assertTrue(signOut.settled)
        assertNull(signOut.error)
    }

    @Test
    fun signInRejectsWithoutActivityAndWithoutAccount() {
        // Once the only activity is destroyed, signIn rejects with the message "No current
        // activity".
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        assertEquals("No current activity", run { module().signIn("web-client", "nonce-1", it) }.error?.message)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With an activity present but no account added, the rejection is a NoCredentialException.
        assertTrue(run { module().signIn("web-client", "nonce-1", it) }.error is NoCredentialException)
    }
}
