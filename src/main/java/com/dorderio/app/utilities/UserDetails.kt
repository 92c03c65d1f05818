package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.core.base.prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/*
 * The profile answers the user gives (what they use the app for, company name, theme, …) are
 * saved on the server as the user's "details": type and content pairs, several pairs may share a
 * type. Each helper below sends some and then runs the caller's success action. A failure goes to
 * the caller's failure handler; the generic error is shown unless the handler returns false.
 */

/**
 * A failure handler: gets the response (null when none arrived) and returns false to keep the
 * generic error from showing.
 */
typealias DetailsFailureHandler = (ApiResponse<*>?) -> Boolean

private val Context.requestScope: CoroutineScope
    get() = (this as? LifecycleOwner)?.lifecycleScope ?: Dorderio.appScope

/**
 * When the details were last saved or fetched; 0 before the first time.
 */
val lastUserDetailsSync: Long get() = userPreferences().getLong("prefsKeyLastUserDetailsSync", 0L)

/**
 * Sends [details] (and [extra] fields of the user, such as a new email or the pages seen) and
 * stores the returned user.
 */
private fun Context.sendUserDetails(
    details: List<Pair<String, Any?>>,
    extra: JSONObject? = null,
    onFailure: DetailsFailureHandler? = null,
    onSuccess: (() -> Unit)? = null
) {
    val body = (extra ?: JSONObject()).put("details", JSONArray().apply {
        details.forEach { (type, content) -> if (content != null) put(JSONObject().put("type", type).put("content", content.toString())) }
    })

    requestScope.launch {
        com.dorderio.app.network.FirestarterK(
            env = AppConfig.apiUrl,
            endpoint = AppConfig.BUSINESS_USERS_ME_PATH,
            method = MethodType.PATCH,
            params = body.toJsonRequestBody(),
            doNotAppendCredentials = shouldSkipCredentials()
        ) { response ->
            val user = response?.result
            if (response != null && response.success && user != null) {
                user.optJSONArray("details")?.let { Cache.applyUserDetails(user, it) }
                userPreferences().edit().putLong("prefsKeyLastUserDetailsSync", System.currentTimeMillis()).apply()
                onSuccess?.invoke()
            } else if (onFailure?.invoke(response) != false) {
                if (response?.retryable != false) showConnectionError() else showError()
            }
        }
    }
}

fun Context.updateUserDetails(
    vararg details: Pair<String, Any?>,
    onFailure: DetailsFailureHandler? = null,
    onError: DetailsFailureHandler? = null,
    fail: DetailsFailureHandler? = null,
    otherSuccess: DetailsFailureHandler? = null,
    eventListener: DetailsFailureHandler? = null,
    success: (() -> Unit)? = null,
    then: (() -> Unit)? = null,
    andDo: (() -> Unit)? = null
) = sendUserDetails(
    details.toList(),
    onFailure = onFailure ?: onError ?: fail ?: otherSuccess ?: eventListener,
    onSuccess = { success?.invoke(); then?.invoke(); andDo?.invoke() }
)

/**
 * Saves [details] with the profile's [username] (the account's nickname) and [profilePicture], plus
 * the account fields in [joParams]. The generic error shows unless [callback] returns false.
 */
@JvmName("updateUserDetailsWithProfile")
fun Context.updateUserDetails(
    vararg details: Pair<String, Any?>,
    username: String?,
    profilePicture: String?,
    joParams: JSONObject?,
    callback: ((ApiResponse<Any>) -> Boolean)?,
    andDo: (() -> Unit)? = null
) = sendUserDetails(
    details.toList() + listOfNotNull(profilePicture?.let { "profile_picture" to it }),
    extra = (joParams ?: JSONObject()).apply { if (username != null) put("nickname", username) },
    onFailure = { response -> response == null || callback?.invoke(@Suppress("UNCHECKED_CAST") (response as ApiResponse<Any>)) != false },
    onSuccess = andDo
)

@JvmName("updateUserDetailsFrom")
fun Context.updateUserDetails(
    details: Array<out Pair<String, Any?>>,
    onFailure: DetailsFailureHandler? = null,
    andDo: (() -> Unit)? = null
) = sendUserDetails(details.toList(), onFailure = onFailure, onSuccess = andDo)

/**
 * [onDismiss] runs once the details are saved.
 */
@JvmName("updateUserDetailsOf")
fun updateUserDetails(activity: Activity, vararg details: Pair<String, Any?>, onFailure: DetailsFailureHandler? = null, onDismiss: (() -> Unit)? = null) =
    activity.sendUserDetails(details.toList(), onFailure = onFailure, onSuccess = onDismiss)

fun Context.submitUserDetails(vararg details: Pair<String, Any?>, onError: DetailsFailureHandler? = null, andDo: (() -> Unit)? = null) =
    sendUserDetails(details.toList(), onFailure = onError, onSuccess = andDo)

fun Context.updateUserProfile(vararg details: Pair<String, Any?>, then: DetailsFailureHandler? = null, andDo: (() -> Unit)? = null) =
    sendUserDetails(details.toList(), onFailure = then, onSuccess = andDo)

fun Context.openWithExtras(vararg details: Pair<String, Any?>, onFailure: DetailsFailureHandler? = null, andDo: (() -> Unit)? = null) =
    sendUserDetails(details.toList(), onFailure = onFailure, onSuccess = andDo)

fun Context.showDialogWithParams(params: Array<out Pair<String, Any?>>, onFailure: DetailsFailureHandler? = null, onSuccess: (() -> Unit)? = null) =
    sendUserDetails(params.toList(), onFailure = onFailure, onSuccess = onSuccess)

/**
 * Saves the answers of the setup's first question together with the onboarding pages seen.
 */
fun Context.showUsageDialog(vararg details: Pair<String, Any?>, usagePage: JSONObject? = null, onFailure: DetailsFailureHandler? = null, andDo: (() -> Unit)? = null) =
    sendUserDetails(details.toList(), extra = usagePage, onFailure = onFailure, onSuccess = andDo)

/**
 * Saves the details of a setup step, then runs [andDo]; [resolve] handles failures.
 */
fun Context.signInThen(vararg details: Pair<String, Any?>, resolve: DetailsFailureHandler? = null, andDo: (() -> Unit)? = null) =
    sendUserDetails(details.toList(), onFailure = resolve, onSuccess = andDo)

/**
 * Saves the language and country chosen while signing in. [onResult] runs when the request ends,
 * whatever the outcome, and returns whether it handled a failure; [handleErrors] shows the error
 * otherwise.
 */
fun Context.updateUser(vararg details: Pair<String, Any?>, handleErrors: Boolean = true, onResult: (() -> Boolean)? = null) =
    sendUserDetails(
        details.toList(),
        onFailure = { onResult?.invoke() != true && handleErrors },
        onSuccess = { onResult?.invoke() }
    )

/**
 * Changes the account's email along with the [details] that repeat it, and marks the new address
 * as not yet validated.
 */
fun Context.updateUserEmail(
    details: Array<out Pair<String, Any?>>,
    email: String,
    onError: DetailsFailureHandler? = null,
    onSuccess: (() -> Unit)? = null
) = sendUserDetails(details.toList(), extra = JSONObject().put("email", email), onFailure = onError) {
    prefs().edit().putString(AppConfig.USER_EMAIL, email).putBoolean("validated", false).apply()
    onSuccess?.invoke()
}

/**
 * Asks the server to send the validation email again; [sent] tells whether it did.
 */
fun Context.requestValidationEmail(sent: ((Boolean) -> Unit)? = null) {
    val email = prefs().getString(AppConfig.USER_EMAIL, null).orEmpty()
    requestScope.launch {
        val response = Dorderio.userRepository.requestEmailValidation(email)
        if (!response.success) showConnectionError()
        sent?.invoke(response.success)
    }
}

// The stored user --------------------------------------------------------------------------------

/** Notes when the latest fetch of the user's details started. */
fun beginUserFetch() {
    userPreferences().edit().putLong("prefsKeyUserFetchStarted", System.currentTimeMillis()).apply()
}

/**
 * Stores the signed-in account from its details: the user id, the session token and hash, email, name and [password];
 * a [newUser] or [newAccount] is marked new until its setup is done.
 */
@Suppress("UNUSED_PARAMETER")
fun saveUser(context: Context, user: JSONObject, password: String?, newUser: Boolean, newAccount: Boolean) {
    val hash = user.optString("user_hash").ifEmpty { user.optJSONObject("credentials")?.optString("hash").orEmpty() }
    val editor = prefs().edit()
    user.optString("id").ifEmpty { user.optString("user_id") }.takeIf { it.isNotEmpty() }?.let { editor.putString(AppConfig.USER_ID, it) }
    val token = user.optJSONObject("credentials")?.optString("token").orEmpty().ifEmpty { user.optString("user_token") }
    if (token.isNotEmpty() && hash.isNotEmpty()) editor.putString(AppConfig.USER_TOKEN, token).putString(AppConfig.USER_HASH, hash)
    user.optString("email").takeIf { it.isNotEmpty() }?.let { editor.putString(AppConfig.USER_EMAIL, it) }
    user.optString("nickname").takeIf { it.isNotBlank() }?.let { editor.putString("username", it.trim()) }
    if (!password.isNullOrEmpty()) editor.putString(AppConfig.USER_PROFILE_KEY_HASHED_PASSWORD, password)
    editor.commit()
    if (newUser || newAccount) userPreferences().edit().putBoolean("prefsKeyNew", true).apply()
}

/**
 * Stores the roles the server gives the account; the plan checks read them from both the account
 * and the app preferences. The account is Pro Plus (isProPlus) while the server names its plan
 * "pro" and that plan's expiration, stored before (prefsKeySubscriptionExpiration), lies ahead.
 */
fun storeUser(user: JSONObject) {
    user.optJSONObject("plans_expiration")?.let {
        val expiration = userPreferences().getLong("prefsKeySubscriptionExpiration", 0)
        prefs().edit().putBoolean(AppConfig.PREFS_KEY_PRO_PLUS, !it.isNull("pro") && expiration > System.currentTimeMillis()).apply()
    }
    val array = user.optJSONArray("roles") ?: return
    val roles = (0 until array.length()).mapNotNull { array.optString(it).takeIf { role -> role.isNotEmpty() } }.toSet()
    userPreferences().edit().putStringSet(AppConfig.PREFS_KEY_ROLES, roles).apply()
    prefs().edit().putStringSet(AppConfig.PREFS_KEY_ROLES, roles).apply()
}

/** Forgets the validation state, before the fetched one is stored. */
fun resetValidation() {
    prefs().edit().remove(AppConfig.VALIDATED).apply()
}
