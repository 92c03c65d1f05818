package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.webkit.CookieManager
import com.dorderio.app.AppConfig
import com.dorderio.app.model.Cache
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.prefs
import com.dorderio.core.base.recycler.RecyclerDataAges
import com.dorderio.core.util.warn
import com.facebook.AccessToken
import java.util.concurrent.CancellationException

/**
 * The signed-in account as stored by sign-in and the user sync: id, token and hash in the account
 * preferences, name and e-mail in the default preferences. A device used without signing in has a
 * local (guest) account, marked by offline_mode.
 */

/** Id of the signed-in user; empty when no one is signed in. */
fun currentUserId(): String = loggedInUserId

fun getUserId(): String = currentUserId()

/** The user's API token, sent with export and usage requests. */
fun getToken(): String = prefs().getString(AppConfig.USER_TOKEN, null).orEmpty()

fun getUsageToken(): String = getToken()

/** Hash identifying the user to the API next to the token. */
fun currentUserHash(): String = prefs().getString(AppConfig.USER_HASH, null).orEmpty()

fun getHash(): String = currentUserHash()

fun getUsageHash(): String = currentUserHash()

/** The user's name as shown in greetings; empty when unknown. */
fun currentUserName(): String = defaultPrefs().getString(AppConfig.USERNAME, null).orEmpty()

fun getUserName(): String = currentUserName()

fun getUserEmail(): String = defaultPrefs().getString(AppConfig.USER_EMAIL, null).orEmpty()

/** The OneSignal id this device receives pushes under, once registered. */
fun getPlayerId(): String? = pushPlayerId

fun currentOneSignalId(): String? = pushPlayerId

/** The Firebase Cloud Messaging token stored when Firebase handed it out. */
fun getPushToken(): String? = defaultPrefs().getString("prefsKeyFirebaseToken", null)

fun currentFirebaseToken(): String? = getPushToken()

/** The account as far as wallet passes need it: passes of one account are grouped together. */
class CurrentAccount(val userId: String, val email: String) {
    val groupingId: String? get() = userId.takeIf { it.isNotEmpty() }
}

fun currentAccount(): CurrentAccount = CurrentAccount(currentUserId(), getUserEmail())

/** A local account is kept on the device while the app is used without signing in. */
fun hasLocalAccount(): Boolean = defaultPrefs().getBoolean(AppConfig.OFFLINE_MODE, false)

fun hasGuestAccount(): Boolean = currentUserId().isEmpty() && hasLocalAccount()

val hasAccount: Boolean get() = currentUserId().isNotEmpty() || hasLocalAccount()

/** Onboarding is done once its page is among the pages the user has seen. */
fun hasCompletedOnboarding(): Boolean =
    prefs().getStringSet(AppConfig.SEEN_PAGES, null)?.any { it.endsWith("onboarding") } == true

/** Onboarded users have an account or went through onboarding. */
val hasOnboarded: Boolean get() = currentUserId().isNotEmpty() || hasCompletedOnboarding()

/** The user turned down the last upgrade offer. */
val hasSkippedOffer: Boolean get() = userPreferences().getBoolean(AppConfig.PREFS_KEY_SKIPPED_UPGRADE_OFFER, false)

/** The current Facebook access token, or null when the user is not signed in with Facebook. */
fun facebookAccessToken(): AccessToken? = getCurrentToken()

/** Like [facebookAccessToken], but null instead of an error while the Facebook SDK is not ready. */
fun getCurrentTokenSafely(): AccessToken? = try {
    getCurrentToken()
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    warn("Facebook token unavailable", e)
    null
}

// Signing out ------------------------------------------------------------------------------------

/** Removes the web sessions the sign-in pages left in the WebView cookies. */
fun clearCookies(flush: Boolean) {
    CookieManager.getInstance().removeAllCookies(null)
    if (flush)
        CookieManager.getInstance().flush()
}

fun Activity.clearAllCookies() = clearCookies(true)

/** Forgets a half-finished sign-in: the stored session and the cached account data. */
fun Context.clearUserSession() {
    prefs().edit()
        .remove(AppConfig.USER_TOKEN)
        .remove(AppConfig.USER_HASH)
        .remove("prefsKeyJwtToken")
        .remove(AppConfig.USER_ID)
        .apply()
    Cache.clearCache()
    clearCookies(true)
}

/**
 * Drops the user's locally cached data (designs, lists, limits), e.g. what a locked account cached
 * before it was unlocked; the session stays ([saveUser] stores it in one commit, so a failed store
 * leaves none). The lists' load times go with them.
 */
@Suppress("UNUSED_PARAMETER")
fun clearUserData(context: Context) {
    Cache.clearCache()
    (AppHooks.recyclerCache as? RecyclerDataAges)?.clear()
}
