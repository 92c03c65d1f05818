package com.dorderio.app.utilities

import android.view.View
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.SocialTarget
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.warn
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * A screen that signs the user in to social networks to post to them. Networks signed in through
 * a web page run the server's OAuth flow in the app's sign-in screen (OAuth2); the server keeps the
 * tokens and, once that screen (or OAuth2RedirectActivity, for a redirect that reaches the app from
 * outside) reports the authorization ("cmdOAuth2Authorized"), the accounts it can
 * post to are loaded as targets. The targets are kept in the account preferences
 * (prefsKeySocialTargets).
 */
interface Authenticator {

    /** The activity the sign-in runs in. */
    val toolbarActivity: ToolbarActivity?

    fun getString(@StringRes resId: Int, vararg formatArgs: Any?): String

    /** The networks the user can add here: those the scheduler offers. */
    fun getAvailableApps(): List<App> = App.values().filter { it.canSchedule && it.isAvailable }

    fun setProgressVisibility(visibility: Int) {
        toolbarActivity?.setProgressVisibility(visibility)
    }

    fun signIn(app: App, signedInBefore: Boolean) = startAuth(app, signedInBefore, false)

    fun App.startAuth(forceNew: Boolean, follow: Boolean) = authenticate(this, forceNew)

    /**
     * Opens the network's authorization page in the app's sign-in screen (OAuth2, [forceNew] through
     * the network's log-out page first). It loads the redirect to the server's address for the
     * network, which takes the code and state, and answers "cmdOAuth2Authorized" with this screen's
     * [requesterId], so only this screen takes the result.
     */
    fun authenticate(app: App, forceNew: Boolean = false) {
        val activity = toolbarActivity ?: return
        userPreferences().edit()
            .putInt(AppConfig.PREFS_KEY_O_AUTH2_REQUESTER, requesterId)
            .apply()
        Analytics.logEvent("Social sign-in", mapOf("network" to app.analyticsItemName, "new" to forceNew.toString()))
        activity.startActivity(
            Screen.OAUTH2.intent.setClass(activity, ContainerActivity::class.java)
                .putExtra("text", app.displayName)
                .putExtra("item", bundleOf("item" to app.name, "index" to requesterId, "argLogOutFlow" to forceNew))
        )
    }

    /** Identifies this screen as the one that asked for an authorization. */
    val requesterId: Int get() = javaClass.name.hashCode()

    fun allPermissionsGranted(required: Collection<String>, granted: Collection<String>?): Boolean =
        granted != null && granted.containsAll(required)

    /** Runs [block] in the activity's lifecycle; errors are logged. */
    fun launchSafely(activity: ToolbarActivity?, block: suspend CoroutineScope.() -> Unit) {
        activity?.lifecycleScope?.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                warn("Social sign-in failed", e)
                setProgressVisibility(View.GONE)
            }
        }
    }

    /** The stored targets of all networks. */
    val storedTargets: List<SocialTarget>
        get() = userPreferences().getString("prefsKeySocialTargets", null)?.let { json ->
            try {
                Gson().fromJson(json, Array<SocialTarget>::class.java)?.toList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        } ?: emptyList()

    /** Keeps these targets, replacing all stored ones. */
    fun List<SocialTarget>.setTargets() {
        userPreferences().edit().putString("prefsKeySocialTargets", Gson().toJson(this.toTypedArray())).apply()
        setProgressVisibility(View.GONE)
    }

    fun addTarget(target: SocialTarget) = (storedTargets.filterNot { it.network == target.network && it.id == target.id } + target).setTargets()

    /** The targets were signed out or replaced; the screen shows them afresh. */
    fun List<SocialTarget>.onItemsReset() {
        setProgressVisibility(View.GONE)
    }

    fun onAuthenticationCleared() = emptyList<SocialTarget>().onItemsReset()

    fun onAuthenticatorConnected(app: App, y: Boolean) {
        Analytics.logEvent("Social network connected", mapOf("network" to app.analyticsItemName, "new" to y.toString()))
    }

    fun onAuthenticatorStateChanged(app: App, signedInBefore: Boolean, signedInNow: Boolean) {
        if (signedInNow && !signedInBefore) onAuthenticatorConnected(app, true)
        else if (!signedInNow) onAuthenticationCleared()
    }

    fun onAccountChanged(account: SocialTarget) = addTarget(account)

    /** An authorization this screen asked for went through: the accounts it gave access to are loaded. */
    fun onEventMainThread(event: BusEvent) {
        if (event.command != AppConfig.CMD_O_AUTH2_AUTHORIZED || event.count != requesterId) return
        val app = event.data as? App ?: return
        setProgressVisibility(View.VISIBLE)
        launchSafely(toolbarActivity) {
            val response = Dorderio.repository.request<JSONArray>("schedulepost/fetchsocialdata/")
            val targets = response.result?.let { array ->
                (0 until array.length()).mapNotNull { i ->
                    array.optJSONObject(i)?.let { Gson().fromJson(it.toString(), SocialTarget::class.java) }
                }.filter { it.network == app }
            }
            if (targets.isNullOrEmpty()) {
                setProgressVisibility(View.GONE)
                toolbarActivity.showErrorToast()
            } else {
                (storedTargets.filterNot { it.network == app } + targets).setTargets()
                onAuthenticatorConnected(app, true)
            }
        }
    }
}

/** [forceNew] signs in again even when the network was added before; [follow] also follows the app's account. */
@JvmName("startAuthOf")
fun Authenticator.startAuth(app: App, forceNew: Boolean, follow: Boolean) = with(this) { app.startAuth(forceNew, follow) }
