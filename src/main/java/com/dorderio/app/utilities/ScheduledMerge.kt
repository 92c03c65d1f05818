/*
 * Decides whether a group of projects can be merged into one PDF now or must wait for an unlock.
 * Projects that are unlocked, or need no unlock for merging, count as mergeable. If too many are
 * not, it listens on the event bus and prompts for an upgrade or sign-in; a later credit or
 * pro-unlock event recomputes the list and retries. Otherwise PdfMergeService is started with
 * every project, and a destroyed activity simply ends the flow.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.app.network.PdfMergeService
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.startServiceCompat
import com.onesignal.OneSignal
import java.lang.ref.WeakReference

class ScheduledMerge private constructor(
    activity: ToolbarActivity,
    val projects: List<Project>,
    private val delayed: Boolean
) {
    private val activity = WeakReference(activity)

    private val mergeable = projects.filterTo(ArrayList()) { it.unlocked || !Format.PDF.requiresUnlock(it.imported, merging = true) }

    fun startMerge() {
        val exceedingProjectsCount = projects.size - mergeable.size

        // One locked project is tolerated while free unlocks remain. For example, 3 projects with
        // 2 mergeable start the merge with free unlocks and are blocked without them.
        if (exceedingProjectsCount > if (hasFreeUnlocks()) 1 else 0) {
            activity.get()?.hideProgress()
            // Listens for the unlock (or a credit used on these projects) to merge then.
            registerEventBus(this)
            val descriptionKey = if (projects.any { it.imported }) "Download imported PDF" else "Download PDF"
            if (isSignedIn()) activity.get()?.showUpgrade(descriptionKey)
            else activity.get()?.promptSignIn(descriptionKey)
        } else {
            activity.get()?.hideProgress()
            // Also stops any listening begun by an earlier blocked attempt.
            unregisterEventBus()
            val a = activity.get() ?: return

            if (mergeable.size < projects.size)
                OneSignal.promptForPushNotifications()

            a.startServiceCompat(PdfMergeService.createIntent(a, projects))

            if (delayed)
                BusEvent("cmdMergingPdf").send()
        }
    }

    fun onEventMainThread(event: BusEvent) {
        // Credit events are matched to this merge by count equal to projects.hashCode(). Because
        // && binds tighter than ||, a pro-unlock event is accepted on its own.
        if (event.command == "cmdUseCreditOnProject" && event.count == projects.hashCode() || event.command == "cmdNotifyProUnlocked") {
            mergeable.clear()
            mergeable += projects.filter { it.unlocked || !Format.PDF.requiresUnlock(it.imported, merging = true) }
            startMerge()
        } else if (event.command == "cmdUseCreditCancelled" && event.count == projects.hashCode()) {
            activity.get()?.hideProgress()
            unregisterEventBus()
        }
    }

    companion object {
        /**
         * This is the only way to create an instance, since the constructor is private.
         */
        fun start(activity: ToolbarActivity, projects: List<Project>, from: String, delayed: Boolean = false) {
            Analytics.logDownload("merge pdf", from)

            ScheduledMerge(activity, projects, delayed).startMerge()
        }
    }
}
