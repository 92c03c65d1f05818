/*
 * Wraps Facebook SDK login so a caller gets an access token and its permission list through one
 * callback. Each public login function hands a start-login lambda to loginIfNeeded. That function
 * switches the SDK's global app id and client token to the OAuth pair from resources when they
 * differ. It then reuses a valid current token, refreshes an expired one and retries, or registers
 * a login callback and starts a login. The pair it replaced is carried along so the outcome
 * handlers can put it back, and the host must forward activity results through
 * handleActivityResult for a registered callback to fire.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefaultPreferences
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.tryIt
import com.dorderio.core.util.tryNog
import com.dorderio.core.util.warn
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlin.Pair
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Held by facebookSilentSignIn for its whole credential swap, refresh and wait, so two silent
 * sign-ins never overlap.
 */
val signInLock = Mutex()

/**
 * Returns null and does nothing when the fragment has no activity; otherwise the login UI is
 * launched from the fragment itself.
 */
fun Fragment.loginWithReadPermissions(
    callbacks: CallbackManager,
    permissions: Collection<String> = listOf("public_profile"),
    callback: (accessToken: AccessToken?, declinedPermissions: Collection<String>?) -> Unit
) = activity?.loginIfNeeded(callbacks, permissions, callback) {
    startReadLogin(this, permissions)
}

/**
 * The default asks only for public_profile, which hasAllPermissions ignores, so any unexpired
 * current token satisfies it.
 */
fun Activity.loginWithReadPermissions(
    callbacks: CallbackManager,
    permissions: Collection<String> = listOf("public_profile"),
    callback: (accessToken: AccessToken?, declinedPermissions: Collection<String>?) -> Unit
) = loginIfNeeded(callbacks, permissions, callback) {
    startReadLogin(this, permissions)
}

private fun startReadLogin(
    activity: Activity,
    permissions: Collection<String>
) = LoginManager.getInstance().logInWithReadPermissions(activity, permissions)

private fun startReadLogin(
    fragment: Fragment,
    permissions: Collection<String>
) = LoginManager.getInstance().logInWithReadPermissions(fragment, permissions)

/**
 * Hands an activity result to the CallbackManager so a callback added by registerLoginCallback can
 * run; a null manager makes it a no-op, and the call runs inside tryIt.
 */
fun CallbackManager?.handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = tryIt(5) {
    this?.onActivityResult(requestCode, resultCode, data)
}

/**
 * Example: the SDK reports app id A and the OAuth id is B. The SDK is switched to B and (A, its
 * token) is saved as originalSetupIfToggled. An unexpired token holding every requested permission
 * besides public_profile reaches the callback at once and A is restored. An expired token goes to
 * refreshTokenAndLogin. No token, or missing permissions, registers the callback and calls login.
 */
private fun Activity.loginIfNeeded(
    callbacks: CallbackManager,
    permissions: Collection<String>,
    callback: (accessToken: AccessToken?, declinedPermissions: Collection<String>?) -> Unit,
    login: () -> Unit,
) {
    val facebookOAuthAppId = getString(R.string.facebook_oauth_app_id)
    val facebookOAuthClientToken = getString(R.string.facebook_oauth_client_token)
    // The bundled app credentials stand in until the SDK reports its current ones
    var appId = getString(R.string.facebook_app_id)
    var clientToken = getString(R.string.facebook_client_token)
    // Set before the try so the catch block has a value if the SDK getters throw; it is recomputed
    // from the SDK's live app id.
    var shouldUseOwnFacebookApp = facebookOAuthAppId == appId

    try {
        appId = FacebookSdk.getApplicationId()
        clientToken = FacebookSdk.getClientToken()
        shouldUseOwnFacebookApp = facebookOAuthAppId == appId
        // Null when the SDK already uses the OAuth app, telling later handlers there is nothing to
        // restore.
        val originalSetupIfToggled =
            if (shouldUseOwnFacebookApp)
                null
            else
                appId to clientToken

        if (!shouldUseOwnFacebookApp) {
            FacebookSdk.setApplicationId(facebookOAuthAppId)
            FacebookSdk.setClientToken(facebookOAuthClientToken)
        }

        val token = AccessToken.getCurrentAccessToken()
        // The permissions the current token carries, with nulls dropped; null when there is no
        // token.
        val declined = token?.permissions?.filterNotNull()

        // A request for [public_profile, email] passes when the token lists email, because
        // public_profile is filtered out.
        if (token != null && !token.isExpired && permissions.hasAllPermissions(declined)) {
            callback(token, declined)

            if (!shouldUseOwnFacebookApp) {
                FacebookSdk.setApplicationId(appId)
                FacebookSdk.setClientToken(clientToken)
            }
        } else if (token?.isExpired == true) {
            refreshTokenAndLogin(callbacks, permissions, originalSetupIfToggled, callback, login)
        } else {
            // The callback is registered before login() so the CallbackManager already holds it
            // when the login result arrives.
            registerLoginCallback(callbacks, originalSetupIfToggled, callback)
            login()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(6, t)
        showErrorMessage(getString(R.string.can_not_sign_in))

        // Restores the pair read at the top; if the SDK getters threw, these are still the bundled
        // resource values.
        if (!shouldUseOwnFacebookApp) {
            tryIt {
                FacebookSdk.setApplicationId(appId)
                FacebookSdk.setClientToken(clientToken)
            }
        }
    }
}

/**
 * The retry runs from the refresh callback, so loginIfNeeded returns before the refresh outcome is
 * known.
 */
private fun Activity.refreshTokenAndLogin(
    callbacks: CallbackManager,
    permissions: Collection<String>,
    originalSetupIfToggled: Pair<String, String>?,
    callback: (accessToken: AccessToken?, declinedPermissions: Collection<String>?) -> Unit,
    login: () -> Unit
) = refreshAccessToken {
    retryLoginAfterRefresh(callbacks, permissions, callback, login, originalSetupIfToggled, it)
}

/**
 * Turns the SDK's two refresh callbacks into one onResult call: the new token, or null after
 * warning about the failure.
 */
private fun refreshAccessToken(onResult: (AccessToken?) -> Unit) = AccessToken.refreshCurrentAccessTokenAsync(object :
    AccessToken.AccessTokenRefreshCallback {
    override fun OnTokenRefreshed(accessToken: AccessToken?) =
        onResult(accessToken)

    override fun OnTokenRefreshFailed(exception: FacebookException?) {
        exception?.let { warn(it) }
        onResult(null)
    }
})

/**
 * With a refreshed token loginIfNeeded runs again and reads the SDK's current app id, which the
 * first pass left as the OAuth one, so that pass neither switches nor restores. Without a token
 * the user sees an error toast, the callback gets (null, null) and the saved pair is restored.
 */
private fun Activity.retryLoginAfterRefresh(
    callbacks: CallbackManager,
    permissions: Collection<String>,
    callback: (accessToken: AccessToken?, declinedPermissions: Collection<String>?) -> Unit,
    login: () -> Unit,
    originalSetupIfToggled: Pair<String, String>?,
    freshToken: AccessToken?
) = if (freshToken != null) {
    loginIfNeeded(callbacks, permissions, callback, login)  // Retry with refreshed token
} else {
    try {
        showToastRes(R.string.can_not_sign_in)
        callback(null, null)
    } finally {
        // Inside finally, so the restore runs even when the caller's callback throws.
        originalSetupIfToggled?.let { (appId, clientToken) ->
            tryIt {
                FacebookSdk.setApplicationId(appId)
                FacebookSdk.setClientToken(clientToken)
            }
        }
    }
}

/**
 * Each handler passes its outcome to callback, then restores originalSetupIfToggled in finally
 * when it is non-null.
 */
private fun Activity.registerLoginCallback(
    callbacks: CallbackManager,
    originalSetupIfToggled: Pair<String, String>?,
    callback: (accessToken: AccessToken?, declinedPermissions: Collection<String>?) -> Unit
) = LoginManager.getInstance().registerCallback(
    callbacks,
    object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            try {
                val token = result.accessToken

                callback(token, token.permissions.filterNotNull())
            } finally {
                originalSetupIfToggled?.let { (appId, clientToken) ->
                    tryIt {
                        FacebookSdk.setApplicationId(appId)
                        FacebookSdk.setClientToken(clientToken)
                    }
                }
            }
        }

        // A cancelled login still reports whatever token is current, so a caller that already had
        // a session gets it back with its permissions.
        override fun onCancel() {
            try {
                val token = currentAccessToken()

                callback(token, token?.permissions?.filterNotNull())
            } finally {
                originalSetupIfToggled?.let { (appId, clientToken) ->
                    tryIt {
                        FacebookSdk.setApplicationId(appId)
                        FacebookSdk.setClientToken(clientToken)
                    }
                }
            }
        }

        override fun onError(error: FacebookException) {
            try {
                warn(error)

                // Log out after a failed authorization
                if (error is FacebookAuthorizationException) {
                    logOutOfFacebook()
                }

                showToastRes(R.string.can_not_sign_in)

                callback(null, null)
            } finally {
                originalSetupIfToggled?.let { (appId, clientToken) ->
                    tryIt {
                        FacebookSdk.setApplicationId(appId)
                        FacebookSdk.setClientToken(clientToken)
                    }
                }
            }
        }
    }
)

/**
 * Returns true when the response carries an error, after logging the raw response. A user-facing
 * message is toasted on the UI thread. Without one, showGenericError runs even for a null
 * activity, since it is called on a nullable receiver.
 */
fun GraphResponse.handleGraphError(activity: Activity?): Boolean {
    return if (error != null) {
        // The user message is preferred over the recovery message; the level passed to
        // logThrowable depends on whether either exists.
        val message = error?.errorUserMessage ?: error?.errorRecoveryMessage

        logThrowable(if (message != null) 5 else 6, Exception("Facebook Graph API failed: $rawResponse"))

        if (message != null) {
            if (activity != null) {
                activity.showToastOnUiThread(message)
            }
        } else {
            activity.showGenericError()
        }
        true
    } else {
        false
    }
}

/**
 * No-op for a null manager; the SDK call runs inside tryIt.
 */
fun CallbackManager?.unregisterLoginCallback() = tryIt(5) {
    this?.let {
        LoginManager.getInstance().unregisterCallback(it)
    }
}

/** Runs [block] with the OAuth app credentials set on the SDK and restores the previous ones afterwards.
 * Returns null if anything fails. */
inline fun <T> runWithOAuthCredentials(block: () -> T): T? = tryNog {
    val facebookOAuthAppId = getStringRes(R.string.facebook_oauth_app_id)
    val appId = FacebookSdk.getApplicationId()
    val clientToken = FacebookSdk.getClientToken()

    // Comparing with the live SDK id means a nested call finds the OAuth id already set and
    // neither switches nor restores, so only the outermost call puts the old pair back.
    if (appId != facebookOAuthAppId) {
        FacebookSdk.setApplicationId(facebookOAuthAppId)
        FacebookSdk.setClientToken(getStringRes(R.string.facebook_oauth_client_token))
    }

    // The restore is in finally so it also runs when block throws, before tryNog turns the failure
    // into null.
    try {
        block()
    } finally {
        if (appId != facebookOAuthAppId) {
            FacebookSdk.setApplicationId(appId)
            FacebookSdk.setClientToken(clientToken)
        }
    }
}

/**
 * Null both when there is no token and when reading it fails.
 */
fun getCurrentToken(): AccessToken? = runWithOAuthCredentials {
    AccessToken.getCurrentAccessToken()
}

/**
 * The default argument reads the current token at call time. [public_profile, email] against
 * [email, user_friends] is true, and against null it is false. An empty or public_profile-only
 * receiver is true whenever the list is non-null.
 */
fun Collection<String>?.hasAllPermissions(permissions: Collection<String>? = getCurrentToken()?.permissions?.filterNotNull()) =
    this != null
            && permissions != null
            && filter { it != "public_profile" }.all { permissions.contains(it) }

/**
 * Same public_profile rule over varargs; false without a current token, and true with no arguments
 * while a token exists.
 */
fun hasAllPermissionsOf(vararg permissions: String) =
    getCurrentToken()?.let { token ->
        permissions.filter { it != "public_profile" }.all { token.permissions.contains(it) }
    } ?: false

/** Applies the user's data processing consent to the Facebook SDK. */
fun setDataProcessingConsent(consent: Boolean) {
    tryIt {
        // This option is set whatever the consent value is.
        FacebookSdk.setDataProcessingOptions(arrayOf("LDU"))

        // Outside these regions the auto-log setting is left as it was, while advertiser id
        // collection below always follows consent.
        if (requiresLimitedDataUse() || requiresAppEventsConsent())
            FacebookSdk.setAutoLogAppEventsEnabled(consent)

        FacebookSdk.setAdvertiserIDCollectionEnabled(consent)

        // Auto-init stays enabled without consent when a non-empty user_email preference is
        // stored.
        FacebookSdk.setAutoInitEnabled(consent || getDefaultPreferences().getString("user_email").isNotEmpty())
    }
}

/**
 * Attempt to obtain a fresh token using the OAuth app and return its token string.
 *
 * @return The token for the currently logged in Facebook user or null if the refresh failed.
 */
suspend fun facebookSilentSignIn(): String? {
    return signInLock.withLock {
        runWithOAuthCredentials {
            var isDone = false
            var apiToken: String? = null

            // The refresh reports through a callback, so its result goes into locals and the
            // coroutine polls isDone every 100 ms. A refresh that never calls back keeps it
            // waiting until the coroutine is cancelled.
            refreshAccessToken {
                apiToken = it?.token
                isDone = true
            }

            while (!isDone)
                delay(100)  // Wait for the async call to complete, signalled by the isDone flag

            // Null when the refresh failed or produced no token.
            apiToken
        }
    }
}

private fun currentAccessToken() =
    AccessToken.getCurrentAccessToken()

fun getAccessToken() =
    AccessToken.getCurrentAccessToken()

/**
 * False with no token or an expired one; unlike getCurrentToken it reads the SDK without the OAuth
 * swap.
 */
fun isLoggedIn() =
    AccessToken.getCurrentAccessToken().let { it != null && !it.isExpired }

fun createCallbackManager(): CallbackManager =
    CallbackManager.Factory.create()

fun createLimitBundle(): Bundle =
    Bundle().apply {
        // The bundle holds only this limit entry.
        putInt("limit", 5000)
    }

fun logOutOfFacebook() {
    // Runs under the OAuth credentials; a failure here is turned into null by
    // runWithOAuthCredentials and not reported.
    runWithOAuthCredentials {
        LoginManager.getInstance().logOut()
    }
}

/**
 * A missing body or data array leaves destination unchanged, and entries that are not JSON objects
 * are skipped.
 */
fun <R, C : MutableCollection<in R>> GraphResponse.mapGraphData(destination: C, transform: (JSONObject) -> R): C {
    jsonObject?.optJSONArray("data")?.let { data ->
        for (i in 0 until data.length())
            data.optJSONObject(i)?.let { destination.add(transform(it)) }
    }
    return destination
}

/**
 * Goes through the same token checks and credential swap as the read login, but a needed login
 * asks for publish permissions, by default publish_actions.
 */
fun Fragment.loginWithPublishPermissions(
    callbacks: CallbackManager,
    permissions: Collection<String> = listOf("publish_actions"),
    callback: (accessToken: AccessToken?, declinedPermissions: Collection<String>?) -> Unit
) = activity?.loginIfNeeded(callbacks, permissions, callback) {
    startPublishLogin(this, permissions)
}

fun Activity.loginWithPublishPermissions(
    callbacks: CallbackManager,
    permissions: Collection<String> = listOf("publish_actions"),
    callback: (accessToken: AccessToken?, declinedPermissions: Collection<String>?) -> Unit
) = loginIfNeeded(callbacks, permissions, callback) {
    startPublishLogin(this, permissions)
}

private fun startPublishLogin(
    activity: Activity,
    permissions: Collection<String>
) = LoginManager.getInstance().logInWithPublishPermissions(activity, permissions)

private fun startPublishLogin(
    fragment: Fragment,
    permissions: Collection<String>
) = LoginManager.getInstance().logInWithPublishPermissions(fragment, permissions)

/** Facebook's Limited Data Use rules are for users in the United States. */
private fun requiresLimitedDataUse(): Boolean = currentCountryCode().equals("US", ignoreCase = true)

/** Automatic app events need the user's consent where the GDPR may apply. */
private fun requiresAppEventsConsent(): Boolean = currentCountryCode()?.gdprMayApply() == true
