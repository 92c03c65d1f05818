package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.storedPassword
import com.dorderio.app.utilities.usesDetachedAuthApi
import com.dorderio.core.base.editPrefs
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.util.jsonRequestBody
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.verbose
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private val silentSignInMutex = Mutex()

@Volatile
private var lastSilentSignIn = 0L

/** Held while the session is renewed with the stored credentials. */
fun silentSignInLock(): Mutex = silentSignInMutex

fun Mutex.isHeld(): Boolean = isLocked

/** When the session was last renewed, in milliseconds; 0 when it never was. */
fun lastRefreshTime(): Long = lastSilentSignIn

/**
 * Signs in again with the stored Google, Facebook or email credentials and stores the new token.
 * True when the session was renewed, here or by another caller after [since] (milliseconds).
 */
suspend fun ApiService.silentSignIn(since: Long): Boolean = silentSignInMutex.withLock {
    if (lastSilentSignIn > since)
        return@withLock true

    val prefs = getDefault()
    val googleToken = getString(prefs, "userProfileKeyGoogleToken")
    val facebookToken = getString(prefs, "userProfileKeyFacebookToken")
    val authId = getString(prefs, "auth_id")
    val email = getString(prefs, "user_email")
    val password = storedPassword()

    val json = newJsonObject()
    when {
        googleToken.isNotEmpty() -> json.put("auth_type", "google").put("auth_token", googleToken)
        facebookToken.isNotEmpty() -> json.put("auth_type", "facebook").put("auth_token", facebookToken)
        password.isNotEmpty() -> json.put("password", password)
        else -> {
            verbose("Silent sign in: no stored credentials")
            return@withLock false
        }
    }
    if (authId.isNotEmpty() && json.has("auth_type")) json.put("auth_id", authId)
    if (email.isNotEmpty()) json.put("email", email)

    val response = request<JSONObject>(
        if (usesDetachedAuthApi()) "api/login" else "business/users/login",
        jsonRequestBody(json.toString()),
        env = AppConfig.authUrl,
        doNotAppendCredentials = true,
        method = MethodType.POST,
        ignore403 = true
    )
    // The legacy API's session is the token and hash of "credentials" (or user_token and user_hash), as a sign-in stores it
    val credentials = response.result?.optJSONObject("credentials")
    val token = if (usesDetachedAuthApi()) response.result?.optStringOrNull("token")
        else credentials?.optStringOrNull("token") ?: response.result?.optStringOrNull("user_token")
    if (!response.success || token == null) {
        verbose("Silent sign in failed: ${describeResult(response)}")
        return@withLock false
    }

    if (usesDetachedAuthApi())
        editPrefs().putString("prefsKeyJwtToken", token).apply()
    else
        editPrefs().putString("user_token", token).also { editor ->
            (credentials?.optStringOrNull("hash") ?: response.result?.optStringOrNull("user_hash"))?.let { editor.putString("user_hash", it) }
        }.apply()

    lastSilentSignIn = System.currentTimeMillis()
    true
}
