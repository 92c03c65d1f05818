package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.app.AppConfig
import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.prefs
import com.facebook.CallbackManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * The handling every screen gives the bus events it does not handle itself, and the usual ways
 * of telling the user that a request failed.
 */

// Bus events -------------------------------------------------------------------------------------

/**
 * App-wide events: the account's plan or credits changed (the menu shows them), a download
 * finished or failed.
 */
fun ToolbarActivity.handleEvent(event: BusEvent) {
    when (event.command) {
        "cmdNotifyProUnlocked", "cmdNotifyCreditChanged" -> invalidateOptionsMenu()
        "cmdFileDownloaded" -> showSavedToast()
        "cmdFileDownloadFail" -> showErrorToast()
    }
}

@JvmName("handleEventOf")
fun handleEvent(activity: ToolbarActivity, event: BusEvent) = activity.handleEvent(event)

fun ToolbarActivity.handleBusEvent(event: BusEvent) = handleEvent(event)

fun ToolbarActivity.handleCommonEvent(event: BusEvent) = handleEvent(event)

fun ToolbarActivity.handleSideMenuEvent(event: BusEvent) = handleEvent(event)

fun ToolbarActivity.handleBrandingGuidelineEvent(event: BusEvent) = handleEvent(event)

fun ToolbarActivity.dispatchBusEvent(event: BusEvent) = handleEvent(event)

/** A finished file transfer of [fragment]'s screen; the fragment has already updated its list. */
fun ToolbarActivity.handleFileTransferEvent(event: BusEvent, fragment: Fragment?) {
    if (fragment?.isAdded != false)
        handleEvent(event)
}

/** Hands an activity result to the Facebook SDK's callbacks. */
fun CallbackManager.handleResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
    onActivityResult(requestCode, resultCode, data)

// Failed requests --------------------------------------------------------------------------------

private fun Context.isOffline(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager)?.activeNetwork == null

/**
 * A request failed because the device is offline: the connection error is shown and true
 * returned, so the caller shows nothing else. False when the failure has another cause.
 */
fun Activity?.handleFailedRequest(): Boolean {
    val activity = this ?: return true
    if (!activity.isOffline()) return false
    activity.showConnectionError()
    return true
}

fun Activity?.handleGlobalFailure(): Boolean = handleFailedRequest()

fun Activity?.handleMissingResponse(): Boolean = handleFailedRequest()

/** The connection error when offline, the generic error otherwise. */
fun Fragment.handleRequestFailure() {
    if (!activity.handleFailedRequest()) activity.showError()
}

fun Activity?.handleFetchError() {
    if (!handleFailedRequest()) showError()
}

fun handleGenericError(activity: Activity?) = activity.handleFetchError()

/** Reports [throwable] and tells the user something went wrong. */
fun Activity?.handleError(throwable: Throwable? = null, message: String? = null) {
    val activity = this ?: return
    throwable?.let { activity.reportError(it) }
    if (message != null) activity.showErrorMessage(message) else activity.handleFetchError()
}

/**
 * A request refused because the session is no longer valid: the user is asked to sign in again.
 * Returns false when the session is fine, so the caller reports the failure itself.
 */
fun handleSessionError(activity: Activity?): Boolean {
    if (activity == null || !credentialsDisabled()) return false
    activity.showErrorMessage(activity.getString(R.string.can_not_sign_in))
    return true
}

/** The company does not allow [feature] for the user; logged for the company's admins. */
fun Activity.handleRestrictedFeature(feature: String) {
    Analytics.logEvent("Restricted feature", mapOf("feature" to feature, "company" to currentCompanyIdString()))
    showErrorMessage(getString(R.string.your_company_does_not_allow_you_to_share_this_project))
}

// Questions --------------------------------------------------------------------------------------

/** Asks [message] with yes/no buttons and resumes with the answer; closing the dialog counts as no. */
private suspend fun Context.ask(message: String, positive: Int, negative: Int = android.R.string.cancel): Boolean {
    if (this is Activity && (isFinishing || isDestroyed)) return false
    return suspendCancellableCoroutine { continuation ->
        var answered = false
        fun answer(value: Boolean) {
            if (!answered) {
                answered = true
                if (continuation.isActive) continuation.resume(value)
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> answer(true) }
            .setNegativeButton(negative) { _, _ -> answer(false) }
            .setOnDismissListener { answer(false) }
            .show()
        continuation.invokeOnCancellation { dialog.dismiss() }
    }
}

/** After a failed request: whether the user wants to try again. */
suspend fun Context.askToRetry(): Boolean =
    ask(getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc), R.string.retry)

suspend fun confirmRetry(context: Context): Boolean = context.askToRetry()

/** Whether the user confirms going on. */
suspend fun Context.awaitConfirmation(): Boolean = ask(getString(R.string.are_you_sure_q), android.R.string.ok)

suspend fun Fragment.awaitConfirmation(): Boolean = context?.awaitConfirmation() ?: false

/** Whether the user confirms cancelling the subscription. */
suspend fun Context.confirmCancellation(): Boolean = ask(getString(R.string.are_you_sure_q), R.string.cancel_subscription)

/**
 * Signing in to a team failed: whether the user logs out to sign in with another team instead of
 * seeing the failure.
 */
suspend fun promptSwitchTeam(context: Context): Boolean =
    context.ask(context.getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc), R.string.log_out)

/** A message with an OK button; [onOk] runs when it is closed. */
fun Activity.alert(text: String, title: String? = null, onOk: (() -> Unit)? = null): AlertDialog? {
    if (isFinishing || isDestroyed) return null
    return AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { onOk?.invoke() }
        .show()
}

// Sign-in ----------------------------------------------------------------------------------------

/**
 * Stores the session a sign-in answered with: the JWT of the new API ("token") or the legacy
 * token and hash, and the user id. A new account keeps the language and country picked at sign-up
 * until the profile confirms them.
 */
fun Context.handleSignInResponse(
    response: JSONObject?,
    password: String,
    newUser: Boolean,
    social: Boolean,
    languageCode: String?,
    countryCode: String?
) {
    response ?: return
    val credentials = response.optJSONObject("credentials")

    response.optString("token").takeIf { it.isNotEmpty() && credentials == null }?.let {
        prefs().edit().putString("prefsKeyJwtToken", it).apply()
    }

    val token = credentials?.optString("token")?.takeIf { it.isNotEmpty() } ?: response.optString("user_token").takeIf { it.isNotEmpty() }
    val hash = credentials?.optString("hash")?.takeIf { it.isNotEmpty() } ?: response.optString("user_hash").takeIf { it.isNotEmpty() }
    if (token != null && hash != null)
        prefs().edit().putString(AppConfig.USER_TOKEN, token).putString(AppConfig.USER_HASH, hash).apply()

    val userId = response.optJSONObject("user")?.optString("id")?.takeIf { it.isNotEmpty() }
        ?: response.optString("user_id").takeIf { it.isNotEmpty() }
    if (userId != null)
        prefs().edit().putString(AppConfig.USER_ID, userId).putBoolean("not_logged_in", false).apply()

    userPreferences().edit().apply {
        putBoolean("prefsKeyNew", newUser)
        if (newUser) {
            languageCode?.let { putString(AppConfig.PREFS_KEY_PENDING_LANGUAGE_CODE, it) }
            countryCode?.let { putString(AppConfig.PREFS_KEY_PENDING_COUNTRY_CODE, it) }
        }
    }.apply()

    Analytics.logEvent("Sign in response", mapOf("social" to social.toString(), "new_user" to newUser.toString(), "with_password" to password.isNotEmpty().toString()))
}
