/*
 * Builds and shows the editor's export bottom sheet for the current page, with Send To, Download
 * and Share actions. Download and Share hand the project to ExportActivity, while Send To exports
 * the page as JPG through DownloadProjectService and hands it to a target app. Right after the
 * sheet appears, a delayed share of that JPG is started in the background when the app is
 * available and no upgrade is needed. A shared flag then decides whether dismissing the sheet
 * cancels that preparation, and tapping Send To can pick up the prepared file instead of starting
 * a new export.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getPreferences
import com.dorderio.app.utilities.isFreeFeatureOn
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.showAppUnavailable
import com.dorderio.app.utilities.showOneTimeHelp
import com.dorderio.app.utilities.showUpgradeDialog
import com.dorderio.app.utilities.test.resize
import com.dorderio.app.utilities.test.shareOptions
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.localizeDouble
import com.dorderio.core.base.localizeFloat
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.setDrawableStartResWithIntrinsicBounds
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

suspend fun DesignEditorActivity.showExportBottomSheet(sendToApp: App, sendToAppName: String) {
    // Set to true only once the delayed preparation has been started below; the Send To click
    // clears it so that dismissing after sending leaves the export running.
    val cancelDelayedSharingOnDismiss = Ref.BooleanRef()
    // Set by the alert's Continue button so that the re-run click skips the proportion check.
    val overrideSize = Ref.BooleanRef()
    // May be null, in which case Send To never checks the page proportions.
    val predefinedSize = DownloadProjectService.pageSizeForApp(sendToApp)
    // Falls back to the app's alternative when the requested app is not available; null leads to
    // the unavailable-app message and stops the background preparation from starting.
    val app = if (sendToApp.isAvailable(this)) {
        sendToApp
    } else if (sendToApp.alternativeApp()?.isAvailable(this) == true) {
        sendToApp.alternativeApp()
    } else {
        null
    }
    // Captured when the sheet opens and used as 1-based, so page lists and page arrays are indexed
    // with pageNumber - 1.
    val pageNumber = currentPage
    val dialog = DialogScreenFragment.createBottomSheetDialog(this)
    val compose = inflateLayout(R.layout.dialog_editor_export_options)
    val sendToView = compose.findViewById<View>(R.id.bSendTo) as TextView
    val downloadView = compose.findViewById<View>(R.id.bDownload) as TextView
    val shareView = compose.findViewById<View>(R.id.bShare) as TextView
    shareOptions.button.sendTo.set(sendToView, sendToApp.name)
    shareOptions.button.download.set(downloadView)
    shareOptions.button.share.set(shareView)
    // Lazy so each status is computed at most once, and only if a check reads it; all the upgrade
    // checks below share these instances.
    val isProLazy = lazy { isPro }
    val isFreeFeatureOnLazy = lazy { isFreeFeatureOn }
    if (project?.isAllFormatsUnlocked(isProLazy, isFreeFeatureOnLazy) == true) {
        downloadView.setDrawableStartResWithIntrinsicBounds(R.drawable.crown_circle)
        shareView.setDrawableStartResWithIntrinsicBounds(R.drawable.crown_circle)
    }
    // Same JPG check as the click handler except that the third argument is true here, and it only
    // decides the crown icon.
    if (Format.JPG.requiresUpgrade(project?.hasPaidFeatures() == true, Format.JPG.key, true, isProLazy, isFreeFeatureOnLazy)) {
        sendToView.setDrawableStartResWithIntrinsicBounds(R.drawable.crown_circle)
    }
    sendToView.text = getStringWithArgs(R.string.send_to_s, sendToAppName)
    sendToView.setOnClickListener {
        // The branches are tried in order: upgrade needed, no usable app, proportion mismatch,
        // then the actual send.
        cancelDelayedSharingOnDismiss.element = false
        if (Format.JPG.requiresUpgrade(project?.hasPaidFeatures() == true, Format.JPG.key, false, isProLazy, isFreeFeatureOnLazy)) {
            showUpgradeDialog("Download ${Format.JPG.displayName}")
        } else if (app == null) {
            showAppUnavailable(sendToApp.appLabel())
        } else if (!overrideSize.element && predefinedSize != null && !predefinedSize.matchesPage(
                project!!.pages[pageNumber - 1])) {
            createMessageAlert(
                getStringWithArgs(
                    R.string.the_design_proportions_do_not_match_s1_proportions_s2_etc,
                    sendToApp.appName(),
                    "${localizeFloat(predefinedSize.width)}×${localizeDouble(predefinedSize.height)}${predefinedSize.unit}"
                ),
                getStringRes(R.string.attention)
            ) {
                positiveButton(R.string.action_continue) {
                    overrideSize.element = true
                    // Re-runs this listener with overrideSize set, so the proportion check is
                    // skipped and the send goes ahead.
                    sendToView.callOnClick()
                    dialog.dismissSafely()
                }
                neutralButton(R.string.resize) {
                    predefinedSize.openProjectPage(this@showExportBottomSheet, project!!, pageNumber)
                    dialog.dismissSafely()
                }
                setCancelButton {
                }
            }.showAlert(testKey = resize.button.resize.key)
            // Returning here skips the dismiss at the end, so the sheet stays open behind the
            // alert until a button closes it.
            return@setOnClickListener
        } else {
            // Reuse the file that is already prepared for this page
            if (DownloadProjectService.downloadingProjectId == editorProjectId && DownloadProjectService.firstPageId == project!!.pages[pageNumber - 1].id) {
                DownloadProjectService.pendingShareUri?.let { uri ->
                    val text = "${getStringRes(R.string.processing)}\n${project!!.title}"
                    // Posts the file as downloaded on the event bus, with the processing label and
                    // the project title as text.
                    BusEvent(
                        "cmdFileDownloaded",
                        FileTransferEvent("cmdFileDownloaded", uri, 0, 100, false, false, text)
                    ).send()
                    lifecycleScope.launch {
                        downloadAndShare(app, uri)
                    }

                    // Cleared so that a later click cannot hand out the same uri again.
                    DownloadProjectService.pendingShareUri = null
                    dialog.dismissSafely()
                    return@setOnClickListener
                }
            }

            // Shows the help only until the preference key is set; the same key is passed to
            // showOneTimeHelp.
            if (!getPreferences().getBoolean("prefsKeyDoNotShowExportHelp")) {
                showOneTimeHelp("prefsKeyDoNotShowExportHelp", R.string.please_wait_for_your_design_being_prepared_for_sharing, R.string.pull_screen_down_from_the_top_to_see_the_progress) {
                }
            }

            // No prepared file matched, so a new JPG export of just this page is started and sent
            // to the resolved app.
            startServiceCompat(
                DownloadProjectService.shareToApp(
                    DownloadProjectService.downloadIntent(this, project!!, Format.JPG, "90", false, intArrayOf(pageNumber - 1)),
                    app
                )
            )
        }

        dialog.dismissSafely()
    }
    // Download and Share launch ExportActivity with the same extras and request code; only the
    // flow ordinal and the tracked flow differ.
    downloadView.setOnClickListener {
        ExportFlow.DOWNLOAD.trackSelection("editor")
        startActivityForResult(
            createIntent(
                this,
                ExportActivity::class.java,
                "argExportFlow" to ExportFlow.DOWNLOAD.ordinal,
                "argProject" to project!!.toJson(),
                "argEditorCurrentPage" to pageNumber,
                "argPreviewUrl" to previewUrl,
                "argRestrictions" to restrictions.toString(),
                "text" to "editor"
            ),
            0x2329
        )
        dialog.dismissSafely()
    }
    shareView.setOnClickListener {
        ExportFlow.SHARE.trackSelection("editor")
        startActivityForResult(
            createIntent(
                this,
                ExportActivity::class.java,
                "argExportFlow" to ExportFlow.SHARE.ordinal,
                "argProject" to project!!.toJson(),
                "argEditorCurrentPage" to pageNumber,
                "argPreviewUrl" to previewUrl,
                "argRestrictions" to restrictions.toString(),
                "text" to "editor"
            ),
            0x2329
        )
        dialog.dismissSafely()
    }
    dialog.setContentView(compose)
    // The inflated view's parent is the sheet container that BottomSheetBehavior controls, so this
    // lookup must come after setContentView.
    val frameLayout = compose.parent as View
    val from = BottomSheetBehavior.from(frameLayout)
    // Skipping the collapsed state and using a peek height taller than the content make the sheet
    // open fully expanded.
    from.skipCollapsed = true
    from.peekHeight = 9001
    dialog.setOnDismissListener {
        // Still true only if the preparation was started and Send To was never tapped, so the
        // unused export of this page is cancelled.
        if (cancelDelayedSharingOnDismiss.element) {
            project?.let {
                startServiceCompat(DownloadProjectService.cancelDelayedSharingIntent(this, it, Format.JPG, intArrayOf(pageNumber - 1)))
            }
        }
    }
    dialog.showSafely()
    // Uses the same upgrade check as the click handler, so the preparation starts only when
    // tapping Send To could actually send it.
    if (app != null && !Format.JPG.requiresUpgrade(project?.hasPaidFeatures() == true, Format.JPG.key, false, isProLazy, isFreeFeatureOnLazy)) {
        cancelDelayedSharingOnDismiss.element = true
        startServiceCompat(
            DownloadProjectService.shareToApp(
                DownloadProjectService.downloadIntent(this, project!!, Format.JPG, "90", false, intArrayOf(pageNumber - 1)),
                app,
                delaySharing = true
            )
        )
    }
}
