package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import org.json.JSONObject

/** Hands the signed-in session to the web pages the app shows, as cookies. */
fun Context.saveCookies() = setCookies(this)

/**
 * Checks that the stored session still holds: its token is refreshed where [activity] can run the
 * request; [callback] gets whether the user is signed in with a working session.
 */
fun verifySession(activity: Activity, callback: (Boolean) -> Unit) {
    if (activity is ComponentActivity)
        activity.refreshSession { failed -> callback(!failed && isSignedIn()) }
    else
        callback(isSignedIn())
}

/**
 * A sign-in of [loginType] ("g" etc.; Google when [googleAccount]) answered with [it]: the session
 * is stored, with the picked language and country for a new account ([newSignIn]).
 */
fun onSignedIn(
    context: Context,
    it: JSONObject?,
    loginType: String,
    newSignIn: Boolean,
    googleAccount: Boolean,
    languageCode: String?,
    countryCode: String?
) {
    context.handleSignInResponse(it, "", newSignIn, social = true, languageCode = languageCode, countryCode = countryCode)
    Analytics.track(if (newSignIn) "Sign up" else "Sign in", mapOf("type" to loginType.ifEmpty { if (googleAccount) "g" else "email" }))
}
