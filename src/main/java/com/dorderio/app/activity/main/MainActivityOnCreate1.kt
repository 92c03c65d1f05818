/*
 * Logs a warning for a workspace that is expired or deleted, then asks the repository for the
 * member count and shows a no-active-subscriptions alert. A successful fetch picks the alert's
 * positive button from billing rights and member count. A failed fetch always offers help. Cancel
 * opens settings and finishes the activity once that returns.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Company
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.upgrade
import com.dorderio.businesscards.R
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createAlertWithResTitle
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.warn

internal class MainActivityOnCreate1(private val activeCompany: Company, private val activity: MainActivity) {
    suspend fun run() {
        val company = activeCompany
        warn("Workspace ${company.domain} is ${if (company.paymentExpired) "expired/overdue" else "deleted"}")

        val repository = activity.repository

        // Only the first element of the returned pair, the member count, is used. A result that is
        // neither Success nor Failure shows no alert.
        val g_ = repository.fetchMemberCountAndLimit()
        if (g_ is ApiResult.Success)
            g_.run {
                val memberCount = data.first

                showAlert(activity.createAlertWithResTitle(R.string.you_have_no_active_subscriptions) {
                    showSubscriptionOptionsDialog(company, memberCount, activity, this)
                })
            }
        if (g_ is ApiResult.Failure) g_.run {
            showAlert(activity.createAlertWithResTitle(R.string.you_have_no_active_subscriptions) {
                showNoSubscriptionsDialog(activity, this)
            })
        }
    }

    companion object {
        fun finishActivity(activity: MainActivity) { activity.finish() }

        fun showSubscriptionOptionsDialog(company: Company, memberCount: Int, activity: MainActivity, builder: AlertBuilder<*>) {
            // Upgrade needs self-upgrade enabled, billing rights, and memberCount at most
            // memberLimit + 1. For example, with a limit of 10, 11 members qualify but 12 get the
            // help button.
            if (!company.selfUpgradeDisabled && company.canManageBilling() && memberCount <= SupportContact.memberLimit + 1) {
                builder.positiveButton(R.string.upgrade) {
                    activity.upgrade("Use after expiry")
                }
            } else {
                builder.positiveButton(R.string.help) {
                    val helpUrl = SupportContact.helpUrl
                    // A null helpUrl falls back to a default base, and the billing path is
                    // appended with no separator, so the base must end in a slash.
                    val url = (helpUrl ?: "https://help.example/") + "plans-billing"
                    // finishActivity is passed as openUrl's callback.
                    activity.openUrl(url, extraArgs = *App.openUrlArgs()) { finishActivity(activity) }
                }
            }
            // Cancelling leads to the settings screen, after which the activity closes
            builder.setCancelButton {
                activity.startActivityWithCallback(activity.intentFor<SettingsActivity>()) { finishActivity(activity) }
            }
        }

        /**
         * Used when the member count could not be fetched, so billing rights are not checked.
         */
        fun showNoSubscriptionsDialog(activity: MainActivity, builder: AlertBuilder<*>) {
            builder.positiveButton(R.string.help) {
                val helpUrl = SupportContact.helpUrl
                val url = (helpUrl ?: "https://help.example/") + "plans-billing"
                activity.openUrl(url, extraArgs = *App.openUrlArgs()) { finishActivity(activity) }
            }
            builder.setCancelButton {
                activity.startActivityWithCallback(activity.intentFor<SettingsActivity>()) { finishActivity(activity) }
            }
        }
    }
}
