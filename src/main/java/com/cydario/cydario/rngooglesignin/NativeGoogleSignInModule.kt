/*
 * Bridges Google sign-in through the Android Credential Manager to React Native JavaScript. signIn
 * builds a Sign in with Google request from the server client id and nonce, then runs
 * getCredential in a main-thread coroutine. On success it resolves the promise with a map of
 * token, federation type, name and email, while signOut clears the stored credential state. Every
 * failure path ends in handleException, which logs, reports to Bugsnag unless the user cancelled,
 * and rejects the promise. Both methods share one CredentialManager and one MainScope.
 */
package com.cydario.cydario.rngooglesignin

import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.GetCredentialException
import com.bugsnag.android.Bugsnag
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class NativeGoogleSignInModule(reactContext: ReactApplicationContext) :
	ReactContextBaseJavaModule(reactContext) {

	/**
	 * Created once from the application context, while signIn passes the current Activity on each
	 * call.
	 */
	private val credentialManager = CredentialManager.create(reactApplicationContext)
	private val coroutineScope = MainScope()

	override fun getName(): String {
		return "NativeGoogleSignInModule"
	}

	@ReactMethod
	fun signIn(webClientId: String, nonce: String, promise: Promise) {
		// getCredential is given this Activity as its context to show the account picker, so
		// without one no request is made and the call rejects.
		val activity = currentActivity ?: return handleException(promise, "No current activity")
		val option = GetSignInWithGoogleOption.Builder(
			serverClientId = webClientId
		).setNonce(nonce).build()
		val request = GetCredentialRequest.Builder()
			.addCredentialOption(option)
			.build()
		// getCredential is a suspend function, so it runs in a coroutine; signIn returns at once
		// and the promise settles later.
		coroutineScope.launch {
			try {
				handleSignInSuccess(
					credentialManager.getCredential(context = activity, request = request),
					promise
				)
			} catch (e: GetCredentialException) {
				// Cancellations and real failures are told apart in handleSignInFailure.
				handleSignInFailure(promise, e)
			}
		}
	}

	private fun handleSignInSuccess(result: GetCredentialResponse, promise: Promise) {
		val credential = result.credential
		// Sign in with Google delivers its result as a CustomCredential whose type string
		// identifies it, and any other credential or type is rejected.
		if (credential is CustomCredential) {
			if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
				try {
					// createFrom parses the credential's Bundle and throws
					// GoogleIdTokenParsingException when it is malformed.
					val googleIdTokenCredential = GoogleIdTokenCredential
						.createFrom(credential.data)
					promise.resolve(Arguments.createMap().apply {
						putString("token", googleIdTokenCredential.idToken)
						putString("federationType", "google")
						// displayName can be null, and then the map holds null for "name".
						putString("name", googleIdTokenCredential.displayName)
						// For a Google ID token credential, id is the account's email address.
						putString("email", googleIdTokenCredential.id)
					})
				} catch (e: GoogleIdTokenParsingException) {
					handleException(promise, "Received an invalid google id token response", e)
				}
			} else {
				handleException(promise, "Unexpected type of custom credential")
			}
		} else {
			handleException(promise, "Unexpected type of credential")
		}
	}

	private fun handleSignInFailure(promise: Promise, exception: GetCredentialException) {
		if (exception is GetCredentialCancellationException) {
			handleUserCancelled(promise)
		} else if (exception is GetCredentialCustomException) {
			// Only this exact message counts as a cancel, so any other wording is reported as a
			// failure.
			if (exception.message == "User cancelled during add account flow and accounts were present") {
				handleUserCancelled(promise)
			} else {
				handleException(promise, "Get Credential failed", exception)
			}
		} else {
			handleException(promise, "Get Credential failed", exception)
		}
	}

	companion object {
		/**
		 * Inside the companion object `this` is the companion itself, so the tag is the companion
		 * class's simple name.
		 */
		private val TAG = this::class.simpleName

		/**
		 * Always logs at error level, adding the stack trace only when a throwable is given.
		 */
		private fun log(msg: String, e: Throwable? = null) {
			if (e == null) {
				Log.e(TAG, msg)
			} else {
				Log.e(TAG, msg, e)
			}
		}
	}

	@ReactMethod
	fun signOut(promise: Promise) {
		coroutineScope.launch {
			try {
				// Suspends until the state is cleared, then resolves with null.
				credentialManager.clearCredentialState(ClearCredentialStateRequest())
				promise.resolve(null)
			} catch (e: ClearCredentialException) {
				handleException(promise, "Clear Credential failed", e)
			}
		}
	}

	private fun handleUserCancelled(promise: Promise) {
		// The rejection message "user_cancelled" lets JavaScript tell a cancel apart, and notify =
		// false keeps it out of Bugsnag.
		handleException(promise, "user_cancelled", notify = false)
	}

	private fun handleException(
		promise: Promise,
		msg: String,
		e: Throwable? = null,
		notify: Boolean = true,
	) {
		log(msg, e)
		// Without a cause, a new Exception carrying msg gives Bugsnag and the promise a Throwable;
		// with a cause, msg only reaches the log.
		val error: Throwable = e ?: Exception(msg)
		if (notify) {
			Bugsnag.notify(error)
		}
		promise.reject(error)
	}
}
