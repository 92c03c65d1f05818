package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.app.LandingActivity
import com.dorderio.businesscards.R

/*
 * Sending a user without an account (or signed out) to sign in or sign up. The landing screen
 * takes them through it; "REDIRECT_FROM_GUEST_MODE" makes it return to the app afterwards, and
 * the reason is tracked like the upgrade reasons.
 */

fun Context.signInIntent(reason: String? = null): Intent =
    Intent(this, LandingActivity::class.java)
        .putExtra("REDIRECT_FROM_GUEST_MODE", true)
        .putExtra("argReason", reason)
        .also { if (this !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

/**
 * Opens the sign-in screen.
 */
fun Context?.promptSignIn(reason: String? = null) {
    val context = this ?: return
    Analytics.logEvent("Sign in prompted", mapOf("reason" to (reason ?: "unknown")))
    context.startActivity(context.signInIntent(reason))
}

fun Fragment.promptSignIn(reason: String? = null) = activity.promptSignIn(reason)

fun Fragment.signIn(reason: String? = null) = activity.promptSignIn(reason)

/**
 * Signing in is asked for whenever no one is signed in.
 */
fun shouldPromptSignIn(): Boolean = !isUserSignedIn

/**
 * Explains why an account is needed, then opens the sign-in; cancelling runs [onCancel].
 */
fun Context.showSignUpPrompt(@StringRes messageRes: Int, onCancel: (() -> Unit)? = null, reason: String? = null): AlertDialog? {
    if (this is Activity && (isFinishing || isDestroyed)) return null
    return AlertDialog.Builder(this)
        .setMessage(messageRes)
        .setPositiveButton(R.string.sign_in) { _, _ -> promptSignIn(reason) }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
        .setOnCancelListener { onCancel?.invoke() }
        .show()
}

fun Fragment.showSignInPrompt() = activity?.showSignUpPrompt(R.string.sign_up_today_and_start_designing_right_away)

/**
 * The sign-up prompt for an action that needs an account; [skipPrompt] opens the sign-in at once.
 */
fun Context.showSignUpDialog(reason: String, skipPrompt: Boolean = false, signUp: Boolean = true) {
    if (skipPrompt) promptSignIn(reason)
    else showSignUpPrompt(if (signUp) R.string.sign_up_today_and_start_designing_right_away else R.string.sign_in, reason = reason)
}

/**
 * Opens the sign-in unless someone is signed in; [onCancel] runs when the user leaves.
 */
fun Activity.showSignIn(reason: String? = null, onCancel: (() -> Unit)? = null) {
    if (isUserSignedIn) return
    showSignUpPrompt(R.string.sign_up_today_and_start_designing_right_away, onCancel, reason)
}

/**
 * Runs [action] when signed in; asks to sign in first otherwise.
 */
fun Fragment.showLoginDialogOn(action: () -> Unit) {
    if (isUserSignedIn) action() else showSignInPrompt()
}

/**
 * Runs [action] in this activity when signed in. Otherwise [messageRes] explains that the user
 * gets there after signing in, and [onCancel] runs when they decline.
 */
fun Activity.signInThen(@StringRes messageRes: Int, onCancel: () -> Unit, action: (Activity) -> Unit) {
    if (isUserSignedIn) action(this)
    else showSignUpPrompt(messageRes, onCancel)
}
