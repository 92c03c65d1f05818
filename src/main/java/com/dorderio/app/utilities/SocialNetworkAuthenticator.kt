/*
 * Connects social network accounts for an Authenticator and keeps them as a JSON list of
 * SocialTarget entries in user preferences. startAuth picks a flow by network. Instagram stores a
 * placeholder target or opens the store. Facebook logs in, asks the Graph API for the user's pages
 * and turns each postable page into a target. For the login result to arrive, the host must
 * forward onActivityResult to callbackManager, and onDestroy unregisters the callback. setTargets
 * merges new targets into the stored list, writes it back and reports the added and updated
 * entries through notifyTargetsChanged.
 */
package com.dorderio.app.utilities

import android.content.Intent
import android.view.View
import com.dorderio.app.model.SocialTarget
import com.dorderio.businesscards.R
import com.dorderio.core.base.editor
import com.dorderio.core.base.getString
import com.dorderio.core.base.gson
import com.dorderio.core.base.string
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.debug
import com.dorderio.core.util.launchWhenStartedOrNull
import com.dorderio.core.util.lifecycleScopeOrNull
import com.dorderio.core.util.okButton
import com.dorderio.core.util.optStringNullable
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.showToastRes
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

interface SocialNetworkAuthenticator : Authenticator {
    val callbackManager: CallbackManager

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding, the callback passed to loginWithReadPermissions in
        // startFacebookAuth never gets a token.
        callbackManager.handleActivityResult(requestCode, resultCode, data)
    }

    fun onDestroy() {
        callbackManager.unregisterLoginCallback()
    }

    /**
     * Merges the receiver into the saved targets, keeping only one target per network and id, keeping only the latest entry
     */
    override fun List<SocialTarget>.setTargets() {
        // Each read of socialTargets parses a fresh list, so changes here stay local until the
        // write below.
        val mergedTargets = socialTargets
        val addedTargets = mutableListOf<SocialTarget>()
        val updatedTargets = mutableListOf<SocialTarget>()
        forEach {
            // Network plus id is the key. Stored [FB/1, FB/2] with receiver [FB/2', FB/3] gives
            // [FB/1, FB/2', FB/3], updated=[FB/2'] and added=[FB/3]. If the receiver repeats a
            // key, the later entry replaces the earlier one and counts as updated.
            mergedTargets.indexOfFirst { t -> t.network == it.network && t.id == it.id }.let { index ->
                if (index < 0) {
                    mergedTargets += it
                    addedTargets += it
                } else {
                    mergedTargets[index] = it
                    updatedTargets += it
                }
            }
        }
        // The TypeToken keeps the generic list type so Gson serializes the elements as
        // SocialTarget.
        val type = object : TypeToken<List<SocialTarget>>() {}.type
        userPrefs.editor().putString("prefsKeySocialTargets", gson.toJson(mergedTargets, type)).apply()
        // Hides the progress that startFacebookAuth showed before its Graph request.
        setProgressVisibility(View.GONE)
        notifyTargetsChanged(addedTargets, updatedTargets)
    }

    fun notifyTargetsChanged(addedTargets: List<SocialTarget>, updatedTargets: List<SocialTarget>)

    private fun enableReminders(app: App) {
        // Runs only when an activity and its lifecycle scope exist, and waits until that activity
        // is started.
        toolbarActivity?.lifecycleScopeOrNull?.launchWhenStartedOrNull {
            if (app.isInstalled(toolbarActivity ?: return@launchWhenStartedOrNull)) {
                // The placeholder has an empty id, so enabling it again replaces the same stored
                // entry instead of adding another.
                addTarget(SocialTarget(app, "", "", token = ""))
            } else {
                toolbarActivity?.openAppInStore(App.INSTAGRAM.packageId)
            }
        }
    }

    override fun App.startAuth(forceNew: Boolean, follow: Boolean) {
        launchSafely(toolbarActivity) {
            when (this@startAuth) {
                App.INSTAGRAM -> enableReminders(this@startAuth)
                App.FACEBOOK -> startFacebookAuth()
                else -> authenticate(this@startAuth, forceNew)
            }
        }
    }

    private fun startFacebookAuth() {
        // Both page permissions must be granted, or the flow ends in the permission toast and
        // dialog below.
        val permissions = setOf("pages_show_list", "pages_manage_posts")

        toolbarActivity?.loginWithReadPermissions(callbackManager, permissions) { token, grantedPermissions ->
            if (token != null && allPermissionsGranted(permissions, grantedPermissions)) {
                // The login token's expiry in milliseconds is stored on every page target built
                // from this response.
                val time = token.expires.time
                setProgressVisibility(View.VISIBLE)
                // Asks the Graph API for the pages the user manages, each with its own page access
                // token.
                GraphRequest.newGraphPathRequest(token, "me/accounts") { response ->
                    debug("Facebook scheduler page access: ${response.rawResponse}")

                    // A true result means an error was handled, so only the progress is hidden.
                    if (!response.handleGraphError(toolbarActivity)) {
                        val targets = ArrayList<SocialTarget>()
                        // Only pages on which the user may create content can be posted to
                        response.jsonObject?.optJSONArray("data")?.mapObjectsNotNullTo(targets) { page ->
                            val id = page.getString("id")
                            // A page without a tasks array, or whose tasks lack CREATE_CONTENT,
                            // falls through to null, and mapObjectsNotNullTo drops it.
                            page.optJSONArray("tasks")?.run {
                                val tasks = (0 until length()).map { getString(it) }

                                if (tasks.isNotEmpty()) {
                                    if ("CREATE_CONTENT" in tasks) {
                                        // The name falls back to the page id, and the picture url
                                        // may be null.
                                        return@mapObjectsNotNullTo SocialTarget(
                                            App.FACEBOOK,
                                            id,
                                            page.optString("name", id),
                                            page.optJSONObject("picture")?.optJSONObject("data")?.optStringNullable("url"),
                                            page.getString("access_token"),
                                            expires = time,
                                            isPage = true
                                        )
                                    }
                                }
                            }

                            null
                        }

                        // The list is empty when the user manages no pages or none of them allows
                        // creating content.
                        if (targets.isNotEmpty()) {
                            targets.setTargets()
                        } else {
                            toolbarActivity?.alertCompat(
                                getString(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1,
                                    App.FACEBOOK.title),
                                string(R.string.sorry)
                            ) {
                                okButton { }
                                setProgressVisibility(View.GONE)
                            }.showSafely()
                        }
                    } else {
                        setProgressVisibility(View.GONE)
                    }
                }.apply {
                    parameters = createLimitBundle().apply {
                        // Limits the response to the fields read in the callback above.
                        putString("fields", "access_token,tasks,name,picture.type(normal)")
                    }
                    executeAsync()
                }
            } else {
                // Reached when the login gave no token or declined one of the requested
                // permissions.
                toolbarActivity?.showToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)

                toolbarActivity?.alertCompat(
                    getString(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1,
                        App.FACEBOOK.title),
                    string(R.string.sorry)
                ) {
                    okButton { }
                    setProgressVisibility(View.GONE)
                }.showSafely()
            }
        }
    }
}

/** The social network accounts the user connected, as [SocialNetworkAuthenticator.setTargets] stored them. */
val socialTargets: MutableList<SocialTarget>
    get() = socialTargets()

/** A fresh list of the stored social network accounts; empty when none are stored or they cannot be read. */
fun socialTargets(): MutableList<SocialTarget> =
    userPreferences().getString("prefsKeySocialTargets", null)?.let { json ->
        try {
            // A JSON null literal parses to null here, which the elvis operator below turns into
            // an empty list.
            Gson().fromJson(json, Array<SocialTarget>::class.java)?.toMutableList()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the catch below.
            throw e
        } catch (e: Exception) {
            // Stored JSON that cannot be parsed is treated as no stored targets.
            null
        }
    } ?: mutableListOf()
