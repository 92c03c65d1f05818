/*
 * Decides how a PDF import starts, by a file path, a web URL or a content uri, based on the user's
 * account and credit balance. When the page count is unknown, the file is resolved and measured
 * off the main thread and `attemptImport` runs again with the count. A known count is turned into
 * a credit price and the user confirms it on a credit screen. The instance then waits on the event
 * bus for that screen's answer, matched by `itemId`, before `openMainAndImport` hands the file to
 * `PdfImportService`.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DrawerItem
import com.dorderio.app.FileHandlerActivity
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.ResourceMessageHelper
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putString2
import com.dorderio.core.util.clearTop
import com.dorderio.core.util.decrypt
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.launchUi
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.toast
import com.dorderio.core.util.uiDispatcher
import com.onesignal.OneSignal
import de.greenrobot.event.EventBus
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlinx.coroutines.withContext
import viewer2.ViewerScreen

/**
 * A class that checks preconditions for a scheduled import launch, and follows through if they are all met or
 * [openMainAndImport] if not.
 */
class ScheduledImport private constructor(
    activity: ToolbarActivity,
    val pathOrUrl: String?,
    val uri: Uri?,
    pageCount: Int?,
    val folderId: Long? = null
) {
    /**
     * The activity is held weakly, so the object never keeps a finished screen alive. Every step
     * reads it again and skips its work when it is gone.
     */
    private val activityRef = WeakReference(activity)
    /**
     * The import state: null means not yet measured, a negative number means the file could not be
     * measured, and zero or more is a real page count.
     */
    var pageCount = pageCount
    /**
     * Identifies this import in credit events. It is sent to the credit screen as "item" and
     * compared with `BusEvent.count` when the answer comes back.
     */
    private val itemId = (pathOrUrl ?: uri.toString()).hashCode()

    /**
     * May run several times: once from `start`, then again after a page count is found, until it
     * either charges credits or falls back to `openMainAndImport`.
     */
    fun attemptImport() {
        if (hasLocalAccount() || !isSignedIn()) {
            openMainAndImport()
            return
        }

        // A negative count, such as the -2 set below for an unreadable file, skips the credit
        // check and imports directly. A count of 0 goes on to the credit branch with a price of 0.
        if ((pageCount ?: 0) < 0)
            openMainAndImport()
        else if (pageCount != null) {
            registerEventBus(this)
            // One credit per started block of ten pages. For example, 23 pages gives ceil(2.3) = 3
            // credits, and 10 pages gives exactly 1.
            val requiredCredit = ceil(pageCount!! / 10.0).toInt()

            // Not enough credits ends the flow here. The bus listener is removed first, so no
            // later credit event can trigger an import.
            if (availableCredits() < requiredCredit) {
                Analytics.track("Insufficient credits for PDF import")
                unregisterEventBus()
                activityRef.get().showUpgradeOffer("Import PDF")
            } else
                activityRef.get()?.let { activity ->
                    activity.startActivity(
                        activity.intentFor<AvailableCreditActivity>(
                            "argRequiredCredit" to requiredCredit,
                            "argPdfFlow" to true,
                            "argUrlString" to pathOrUrl,
                            "item" to itemId
                        )
                    )
                }
                ?: unregisterEventBus()
        } else {
            // Registers before the background work, because the URL branch below passes this
            // instance to `preparePdfProject`.
            registerEventBus(this)
            activityRef.get()?.toast(getStringWithArgs(R.string.trying_to_read_s, "PDF"))

            // File access and PDF parsing run on the IO dispatcher. Activity checks are switched
            // to the UI or main dispatcher.
            activityRef.get()?.lifecycleScope?.launchCatching(ioDispatcher, {
                val userPrefs = userPreferences()

                // Already downloaded or local path
                val url = this@ScheduledImport.pathOrUrl?.let { if (it.startsWithHttp) it else null }
                // URLs map to a previously downloaded file recorded in default prefs. A null
                // `pathOrUrl` means the content uri must be copied into the cache first. Anything
                // else is used as a local path.
                val file = if (url != null) {
                    File(defaultPrefs().getString("prefsKeyPdfFilePathForUrl_$url"))
                } else if (this@ScheduledImport.pathOrUrl == null) {
                    uri?.let { uri ->
                        activityRef.get()?.let { activity ->
                            val destination = activity.pdfDownloadFile()

                            val (file, originalPath) = activity.fileFrom(
                                null,
                                uri,
                                destination,
                                showProgress = true,
                                onFetch = { name ->
                                    activityRef.get()?.lifecycleScope?.launchUi {
                                        if (this@fileFrom.isInForeground)
                                            this@fileFrom.toast(getStringWithArgs(R.string.fetching_file_s, name))
                                    }
                                },
                                outputFile = destination
                            )

                            // Remembers where the copied file came from, keyed by its cache path,
                            // but only when the copy produced both values.
                            if (file != null && originalPath != null) {
                                userPrefs.putString2("prefsKeyOriginalPathForPath_" + file.path, originalPath)
                            }

                            file
                        }
                    }
                } else {
                    File(this@ScheduledImport.pathOrUrl)
                }

                // Looks up a stored password for this file path. An unresolved file uses the key
                // with an empty suffix.
                val password = userPrefs.getString("prefsKeyPdfPasswordForPath_" + (file?.path ?: "")).decrypt()
                val name = when {
                    url != null -> defaultPrefs().getString("prefsKeyNameForUrl_$url")
                    file != null -> file.name
                    else -> "PDF"
                }

                // An existing file is measured right away and fed back into `attemptImport` on the
                // main thread, but only while the activity still runs.
                if (file != null && file.exists() && withContext(uiDispatcher) { activityRef.get()?.isRunning() == true }) {
                    activityRef.get()?.let { activity ->
                        pageCount = activity.getPdfSize(file, password)
                        withContext(mainDispatcher) {
                            attemptImport()
                        }
                    }
                } else if (url != null && withContext(mainDispatcher) { activityRef.get()?.isInForeground == true }) {
                    withContext(mainDispatcher) {
                        activityRef.get()?.toast(getStringWithArgs(R.string.fetching_file_s, name))
                    }
                    activityRef.get()?.let { activity ->
                        val project = Project.createProjectFromUrl(url, userPrefs, name!!)

                        // A URL without a usable local file is prepared as a project. The template
                        // it returns supplies the page count for the next attempt, and a null
                        // template shows a missing-file message instead.
                        activity.preparePdfProject(project, true, null, this) { template ->
                            if (activityRef.get()?.isRunning() == true) {
                                if (template != null) {
                                    pageCount = template.pageCount
                                    attemptImport()
                                } else {
                                    ResourceMessageHelper.showMessage(
                                        R.string.the_selected_file_seems_to_be_missing,
                                        activityRef.get()
                                    )
                                }
                            }
                        }
                    }
                } else if (withContext(mainDispatcher) { activityRef.get()?.isRunning() == true }) {
                    // Marks the file as unreadable, so the next attempt takes the negative-count
                    // branch and imports without charging credits.
                    pageCount = -2
                    withContext(mainDispatcher) {
                        attemptImport()
                    }
                } else {
                    // No activity is left to act on, so the bus listener is removed and the flow
                    // stops.
                    unregisterEventBus()
                }
            })
        }
    }

    /**
     * Imports without a further credit check. It always drops the bus listener first, so an import
     * can start only once from this instance.
     */
    fun openMainAndImport() {
        unregisterEventBus()

        // Inside the main screen, posting the imports drawer item switches it in place. Other
        // screens, except the viewer, open the main screen at the imports item with clear-top.
        activityRef.get()?.let { activity ->
            if (activity is MainActivity)
                EventBus.getDefault().post(DrawerItem.importsItem)
            else if (activity !is ViewerScreen) {
                activity.startActivity(DrawerItem.importsItem.intent.setClass(activity, MainActivity::class.java).apply {
                    clearTop(this)
                })
            }

            OneSignal.promptForPushNotifications()

            // A uri travels as the intent data. Otherwise the path or URL goes in the "item"
            // extra, which requires `pathOrUrl` to be non-null. In both cases the page count,
            // possibly null or negative, goes along as well.
            if (uri != null)
                activity.startServiceCompat(activity.intentFor<PdfImportService>("argPageCount" to pageCount, "argFolderId" to folderId).setData(uri))
            else activity.startServiceCompat(
                activity.intentFor<PdfImportService>(
                    "item" to pathOrUrl!!,
                    "argPageCount" to pageCount,
                    "argFolderId" to folderId
                ).setData(null)
            )
        }
    }

    /**
     * Called through the event bus on the main thread. It only reacts to events whose count equals
     * this import's `itemId`.
     */
    @Suppress("unused")
    fun onEventMainThread(event: BusEvent) {
        // A confirmed credit use starts the import, while a cancelled one only stops listening.
        // Both close a file-handler screen that launched the flow.
        if (event.command == "cmdUseCreditOnItem" && event.count == itemId) {
            openMainAndImport()
            ((activityRef.get() as? FileHandlerActivity))?.finish()
        } else if (event.command == "cmdUseCreditCancelled" && event.count == itemId) {
            unregisterEventBus()
            (activityRef.get() as? FileHandlerActivity)?.finish()
        }
    }

    companion object {
        /**
         * Attempts to start a PDF import of either an [uri] or the [pathOrUrl] but checks if the user has a credit
         * first. Listens to [BusEvent] for when to [openMainAndImport].
         */
        fun start(activity: ToolbarActivity, pathOrUrl: String?, uri: Uri?, pageCount: Int?, folderId: Long? = null) {
            // The instance is not stored here. After this call it stays reachable only through the
            // event bus and the callbacks it has registered.
            ScheduledImport(activity, pathOrUrl, uri, pageCount, folderId).attemptImport()
        }
    }
}

/** A fresh file in the cache that a PDF given by a content uri is copied into before import. */
private fun Context.pdfDownloadFile(): File = File(createTempPdfFile(), "import.pdf")
