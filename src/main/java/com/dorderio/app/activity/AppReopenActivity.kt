/*
 * Routes the user back into the app when this activity is opened, for example from a tapped
 * notification. onCreate cancels that notification when an id extra is given. It then compares the
 * argCompanyId extra with the current company. If they differ for a signed-in user, it offers a
 * company switch or the not-part-of-company dialog, and each path that continues ends in reopen.
 * reopen picks one destination in order: the notifications screen, a folder, simply finishing, the
 * default tab, or sign-in.
 */
package com.dorderio.app.activity

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.NotificationsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.openFolderAndUpdate
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.findCompany
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.notificationsAvailable
import com.dorderio.app.utilities.showNotPartOfCompanyDialog
import com.dorderio.app.utilities.showSignIn
import com.dorderio.app.utilities.signInThen
import com.dorderio.app.utilities.switchCompany
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.initCount
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.putUtmParams
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.withNotificationManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppReopenActivity : ToolbarActivity() {
    companion object {
        /**
         * Intent extra keys read by onCreate and reopen; absent extras fall back to 0 or false.
         */
        const val ACTIVITIES_ABOUT_TO_CLOSE_EXTRA = "ACTIVITIES_ABOUT_TO_CLOSE"
        const val OPEN_NOTIFICATIONS_SCREEN_EXTRA = "OPEN_NOTIFICATIONS_SCREEN"
        const val REDIRECT_TO_FREE_VERSION_EXTRA = "REDIRECT_TO_FREE_VERSION"
        const val OPENED_FROM_NOTIFICATION_ID_EXTRA = "OPENED_FROM_NOTIFICATION_ID"
    }

    override val layoutResId get() = R.layout.activity_container_no_toolbar

    private fun reopen() {
        val folderId = intent.getLongExtra("argFolderId", 0L)
        // Adds one for this activity to the count passed by the caller, so with no extra the value
        // is 1; with initCount at 2 the branches below that compare against it just finish.
        val activitiesAboutToClose = intent.getIntExtra(ACTIVITIES_ABOUT_TO_CLOSE_EXTRA, 0) + 1

        // The notifications request is honoured only if notificationsAvailable(); otherwise
        // control falls through to the folder and tab checks.
        if (intent.getBooleanExtra(OPEN_NOTIFICATIONS_SCREEN_EXTRA, false) && notificationsAvailable()) {
            if (isSignedIn()) {
                val it = createIntent(this, NotificationsActivity::class.java)
                it.putUtmParams()
                startActivityThen(it) { finish() }
            } else if (initCount > activitiesAboutToClose) {
                showToastRes(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

                Dorderio.pendingActivityAction = { activity ->
                    val intent = createIntent(this, NotificationsActivity::class.java)
                    intent.putUtmParams()
                    activity.startActivity(intent)
                }

                finish()
            } else {
                // Otherwise sign-in is started here, with the same toast text, finish as the
                // second argument and the notifications-opening action as the last.
                signInThen(
                    R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in,
                    ::finish
                ) { activity ->
                    val intent = createIntent(this, NotificationsActivity::class.java)
                    intent.putUtmParams()
                    activity.startActivity(intent)
                }
            }
        } else if (folderId != 0L) {
            // openFolderAndUpdate runs in lifecycleScope, so it is cancelled if this activity is
            // destroyed first.
            lifecycleScope.launch {
                openFolderAndUpdate(this@AppReopenActivity, folderId)
            }
        } else if (initCount > activitiesAboutToClose) {
            finish()
        } else if (isSignedIn()) {
            // Signed in with nothing specific requested: redirect to the default bottom tab by
            // name, finishing once the redirect callback runs.
            RedirectTarget.TAB.redirect(this, BottomTab.defaultTab().name) { finish() }
        } else {
            showSignIn(null, { finish() })
        }

        // Checked after the routing branches, so the event is logged whichever destination was
        // chosen.
        if (intent.getBooleanExtra(REDIRECT_TO_FREE_VERSION_EXTRA, false))
            Analytics.logSimpleEvent("Opened free version offer")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cancel the notification that the user tapped
        intent.getIntExtra(OPENED_FROM_NOTIFICATION_ID_EXTRA, 0).takeIf { it != 0 }?.let { id ->
            this@AppReopenActivity.withNotificationManager(true) {
                this@withNotificationManager.cancel(id)
            }
        }

        // Check the company stored against the notification we just tapped - if the user isn't currently in it, offer to switch before reopening
        intent.getLongExtra("argCompanyId", 0L).let { companyId ->
            if (companyId != 0L && isSignedIn() && currentCompanyId() != companyId) {
                // Only companies already in Cache.companies can be switched to; a null cache or a
                // missing id leaves company null and goes straight to the dialog.
                Cache.companies?.firstOrNull { it.companyId == companyId }.let { company ->
                    if (company != null) {
                        // When the callback reports true, routing continues with reopen; on false
                        // the dialog is shown using the cached company, which skips the background
                        // lookup.
                        switchCompany(companyId, arrayOf(), company, { isToTeamAccess ->
                            if (isToTeamAccess) {
                                reopen()
                            } else {
                                showNotPartOfCompany(companyId, company)
                            }
                        })
                        // Returns from onCreate through the inline let; reopen runs later from the
                        // callback, not here.
                        return
                    } else {
                        showNotPartOfCompany(companyId)
                    }
                }
            } else {
                // No company extra, signed out, or already in that company: route immediately.
                reopen()
            }
        }
    }

    /**
     * Shows the dialog, and reopen runs from its callback.
     */
    private fun showNotPartOfCompany(companyId: Long, company: Company? = null) {
        lifecycleScope.launchTask {
            // Uses the passed company when given, otherwise looks it up with findCompany off the
            // main thread; if neither yields a localizedDomain the raw id is shown, e.g. "42".
            val name = (company ?: withContext(backgroundDispatcher) {
                findCompany(companyId)
            })?.localizedDomain ?: "$companyId"

            showNotPartOfCompanyDialog(name) {
                reopen()
            }
        }
    }
}
