/*
 * Takes files that other apps hand over through view or share intents, imports them, and sends
 * each one to a conversion service, a PDF options list or an error toast. Once storage access is
 * granted, onStorageAccessGranted works out the intent to use, a drawer item and analytics labels,
 * then waits on checkPdfAccess before handleFile runs. handleFile takes one of three paths: images
 * go through ImageProvider to ConvertToPdfService; a multi-item share of PDFs is imported in the
 * background and passed to fetchAndShowFiles; any other single file is imported and dispatched on
 * its extension. Most paths end in goToAppOrFinish or finish, and an imported file is deleted when
 * the user dismisses the options or the file can't be used. filePath holds the chosen file's path
 * so that a cancelled-credit event can be matched to this screen.
 */
package com.dorderio.app

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.test.pdfActions
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.storeString
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.Permissions
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.createListAlert
import com.dorderio.core.util.deleteSafely
import com.dorderio.core.util.getIntentUri
import com.dorderio.core.util.importFile
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastLong
import com.dorderio.core.util.showToastLongText
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toAnalyticsParam
import com.dorderio.app.utilities.checkPdfAccess
import com.dorderio.app.utilities.checkPdfViewer
import com.dorderio.app.utilities.beforeProPdfAction
import com.dorderio.app.utilities.fetchAndShowFiles
import com.dorderio.app.utilities.googlePlayTestPurchase
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isInApp
import com.dorderio.app.utilities.isReferrerTrusted
import com.dorderio.app.utilities.newTempFile
import com.dorderio.app.utilities.openPdfWithOptions
import com.dorderio.app.utilities.openProject
import com.dorderio.app.utilities.projectOptionTextRes
import com.dorderio.app.utilities.useCredit
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.yieldToUi

import de.greenrobot.event.EventBus

import java.io.File

import kotlinx.coroutines.withContext

/**
 * Screen built on FileHandlerActivity that handles one incoming file intent and closes itself once
 * the work has been passed on.
 */
class FileConversionActivity : FileHandlerActivity() {

    /**
     * Path of the file picked from the PDF options list. It stays empty until option 0 or 1 is
     * chosen, and while it is empty onEventMainThread ignores every event.
     */
    var filePath = ""

    /** Whether the activity can still show something; an import that ends after it closed is dropped. */
    private val originalPathProvided: Boolean
        get() = !isFinishing && !isDestroyed

    /** Leaves the file for another attempt: the screen closes without handling it. */
    private fun retryLater() = finish()

    /**
     * Permission the base class must hold before onStorageAccessGranted runs. Example: ACTION_VIEW
     * on a URI ending in ".png" with no MIME type asks for the images permission, while a share
     * typed "application/pdf" asks for READ_EXTERNAL_STORAGE.
     */
    override val targetPath: String
        get() {
            val isImage = intent.type?.startsWith("image/") == true || (intent.action == Intent.ACTION_VIEW && intent.getIntentUri()?.toString()?.let {
                it.endsWith(".jpg") || it.endsWith(".jpeg") || it.endsWith(".png")
            } == true)

            return if (isImage) Permissions.MediaPermissions.imagesPermission else Manifest.permission.READ_EXTERNAL_STORAGE
        }

    /**
     * Gathers everything handleFile needs from the launching intent, then defers to
     * checkPdfAccess, whose Boolean result becomes handleFile's isOk.
     */
    override fun onStorageAccessGranted() {
        val referrer = ActivityCompat.getReferrer(this)?.toString()?.removePrefix("android-app://") ?: "unknown"
        val viewing = intent.action == Intent.ACTION_VIEW
        // ACTION_VIEW takes precedence, so only ACTION_SEND_MULTIPLE counts as a multi-share.
        val multiShare = !viewing && intent.action == Intent.ACTION_SEND_MULTIPLE
        val clipData = if (multiShare) intent.clipData else null
        // A multi-share with exactly one item is unwrapped into a single-file intent: the item's
        // own intent if it has one, otherwise a new intent with the same action, the item's URI
        // and the clip's first MIME type. With two or more items the original intent is kept, and
        // handleFile takes its multi-file branch.
        val singleItem = if (clipData != null && clipData.itemCount == 1) clipData.getItemAt(0) else null
        val fileIntent = if (clipData != null && singleItem != null) {
            singleItem.intent ?: Intent(intent.action, singleItem.uri).apply {
                if ((clipData.description?.mimeTypeCount ?: 0) > 0)
                    type = clipData.description?.getMimeType(0)
            }
        } else {
            this.intent
        }

        // Posted on the EventBus once a credit has been used for a conversion.
        val item = if (viewing) DrawerItem.pdfItem else DrawerItem.CONVERT
        val intentAction = if (viewing) "action_view" else if (multiShare) "action_send_multiple" else "action_send"
        // Usually null for a real multi-item share, and the multi-file branch in handleFile relies
        // on that.
        val uri = fileIntent.getIntentUri()
        val prefs = userPrefs

        checkPdfAccess {
            handleFile(fileIntent, viewing, uri, intentAction, referrer, item, multiShare, prefs, it)
        }
    }

    /**
     * Routes one incoming file by kind. isOk comes from checkPdfAccess, and processMultiple marks
     * a SEND_MULTIPLE intent.
     */
    private fun handleFile(
        fileIntent: Intent,
        viewing: Boolean,
        uri: Uri?,
        intentAction: String,
        referrer: String,
        itemToAddOnSuccess: DrawerItem?,
        processMultiple: Boolean,
        prefs: SharedPreferences,
        isOk: Boolean
    ) {
        if (!isOk) {
            showToastLong(R.string.we_could_not_process_your_request_at_this_time)
            retryLater()
            return
        }

        // Also catches view intents that carry no image MIME type but whose URI ends in an image
        // suffix.
        val viewingImageFile = viewing &&
                (uri != null && listOf(".jpg", ".jpeg", ".png").any { uri.toString().endsWith(it) })

        if (fileIntent.type?.startsWith("image/") == true || viewingImageFile) {
            // The callback receives the fetched image, or null when none could be read.
            ImageProvider.fetchImage(fileIntent, this, R.string.loading) {
                // A null result is logged with the extension "JPG", because only isPng == true
                // gives "PNG".
                Analytics.logEvent(if (viewing) "Open file" else "Share file with us", mapOf("via" to intentAction, "referrer" to referrer, "extension" to if (it?.isPng == true) "PNG" else "JPG"))

                if (it == null) {
                    showToastLong(if (viewing) R.string.the_selected_file_seems_to_be_missing else R.string.please_use_another_app_as_the_source)
                    finish()
                } else {
                    googlePlayTestPurchase()

                    // The service receives the format as its ordinal under "index", with the image
                    // URI as the intent data.
                    val lFormat = if (it.isPng) ConvertToPdfService.Format.PNG else ConvertToPdfService.Format.JPG
                    val uri = it.uri

                    Analytics.logEvent("Convert $lFormat", mapOf("via" to intentAction))

                    // In the app, conversion starts at once. Otherwise it starts inside the
                    // useCredit callback, which is also the only place itemToAddOnSuccess is
                    // posted.
                    if (isInApp) {
                        startServiceCompat(
                            createIntent(this, ConvertToPdfService::class.java, "index" to lFormat.ordinal)
                                .setData(uri)
                        )
                    } else {
                        useCredit { _ ->
                            startServiceCompat(
                                createIntent(this, ConvertToPdfService::class.java, "index" to lFormat.ordinal)
                                    .setData(uri)
                            )
                            EventBus.getDefault().post(itemToAddOnSuccess)
                        }
                    }

                    // Runs as soon as useCredit returns, whether or not its callback has run yet.
                    goToAppOrFinish(viewing)
                }
            }

            // Images never reach the coroutine below.
            return
        }

        // Waits for the configuration before any import starts.
        lifecycleScope.launchTask {
            Dorderio.configRepository().withConfig()

            // Example: three PDFs shared at once arrive here with a null uri. A single shared PDF
            // was unwrapped in onStorageAccessGranted, has a uri and falls through to the
            // single-file import.
            if (uri == null && processMultiple && (fileIntent.clipData?.itemCount ?: 0) > 1) {
                val clipData = fileIntent.clipData ?: return@launchTask
                // MIME types listed by the clip description, or none when it has no description.
                val mimeTypes = if (clipData.description != null) {
                    (0 until clipData.description.mimeTypeCount).map { clipData.description.getMimeType(it) }
                } else {
                    emptyList()
                }

                googlePlayTestPurchase()

                // Only a single shared PDF mime type is supported
                if (!(mimeTypes.size <= 1 && mimeTypes.firstOrNull() == "application/pdf")) {
                    showToastLongText(getStringRes(R.string.please_select_a_ttf_file).replace("TTF", "PDF"))
                    finish()
                    return@launchTask
                }

                val uris = mutableListOf<Uri>()
                // A single item without a URI rejects the whole share before anything is imported.
                for (i in 0 until clipData.itemCount) {
                    val currentUri = clipData.getItemAt(i)?.uri
                    if (currentUri == null) {
                        showToastLong(R.string.unsupported_file_format)
                        finish()
                        return@launchTask
                    }
                    uris += currentUri
                }

                val filesAndInaccessibleExternalPaths = LinkedHashMap<File, String?>()
                // Returns true when any shared item can't be imported. Stops at the first failure,
                // and the copies imported before it are then deleted (a file used in place, with
                // no external path, is the user's own and stays).
                val failed = withContext(backgroundDispatcher) {
                    for (currentUri in uris) {
                        // Each item gets fresh temp files, so that one import never overwrites
                        // another.
                        val tempFile = newTempFile()
                        val alternativeFile = newTempFile()
                        // importFile gives back the resulting file (null when the import failed)
                        // and the item's original path.
                        val (asPdf, originalPath) = importFile(
                            null,
                            currentUri,
                            tempFile,
                            isReferrerTrusted(referrer),
                            true,
                            { activity, name ->
                                activity.progressDialog?.setProgressMessage(getStringWithArgs(R.string.trying_to_read_s, name))
                            },
                            alternativeFile = alternativeFile
                        )

                        if (asPdf == null) {
                            showToastLongText(getStringRes(R.string.the_selected_file_seems_to_be_missing))
                            return@withContext true
                        }

                        // The key is the file importFile returned, which need not be tempFile. The
                        // LinkedHashMap keeps the items in the order they were shared.
                        filesAndInaccessibleExternalPaths[asPdf] = originalPath
                    }
                    false
                }

                if (failed) {
                    filesAndInaccessibleExternalPaths.forEach { (file, path) -> if (path != null) file.deleteSafely() }
                    finish()
                    return@launchTask
                }

                if (!isInApp && !isGuest)
                    googlePlayTestPurchase()
                // A true result from fetchAndShowFiles leads to the convert screen, since a
                // multi-share is never a view.
                if (fetchAndShowFiles(filesAndInaccessibleExternalPaths, intentAction, prefs)) {
                    goToAppOrFinish(false)
                } else {
                    finish()
                }
                return@launchTask
            }

            // Single-file path, used for view intents and for single shares that are not images.
            val tempFile = newTempFile()
            val alternativeFile = newTempFile()
            // The onExtension hook is where the file's extension reaches analytics, and onDownload
            // sets up a progress dialog for remote files.
            val (file, originalPath) = importFile(
                fileIntent,
                file = tempFile,
                trustedSource = isReferrerTrusted(referrer),
                deleteExisting = true,
                onStatus = { activity, name ->
                    activity.progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, name))
                },
                onExtension = { _, extension ->
                    Analytics.logEvent(if (viewing) "Open file" else "Share file with us", mapOf("via" to intentAction, "referrer" to referrer, "extension" to extension))
                },
                alternativeFile = alternativeFile,
                onDownload = { activity, call ->
                    activity.showProgress(R.string.this_may_take_a_while, R.string.downloading_file)
                    activity.progressDialog?.setOnDismissListener {
                        // Dismissing the download dialog cancels the transfer and closes the
                        // screen. originalPathProvided is then false, so the check below discards
                        // the result.
                        call.cancel()
                        activity.finish()
                    }
                }
            )

            // Example: a file imported to /cache/x.pdf stores its original path under
            // "prefsKeyOriginalPathForPath_/cache/x.pdf". This is written only while the screen
            // can still use it.
            if (originalPathProvided && file != null && originalPath != null)
                prefs.storeString("prefsKeyOriginalPathForPath_" + file.path, originalPath)

            // The screen was closed during the import, so the copy is deleted and nothing is
            // shown.
            if (!originalPathProvided) {
                file?.deleteSafely()
                return@launchTask
            }

            if (file == null) {
                showToastLong(R.string.the_selected_file_seems_to_be_missing)
                finish()
                return@launchTask
            }

            when (file.extension) {
                "pdf" -> {
                    // Set by any tap on an option, so the dismiss listener below can tell a choice
                    // from a cancel.
                    var madeSelection = false
                    yieldToUi()

                    val title = getStringRes(R.string.select_an_option)
                    val projectOption = getStringRes(projectOptionTextRes())
                    checkPdfViewer()
                    // Options: 0 adds the file to projects, 1 views it, the rest are the conversion actions
                    val items = listOf(projectOption, getStringRes(R.string.view)) +
                            PdfConvertService.Action.values().map { action -> action.title }

                    // The index counts from 0 in the order of items. Example: tapping index 3
                    // picks PdfConvertService.Action.values()[1].
                    val alert = createListAlert(title, items) {
                        madeSelection = true

                        when (it) {
                            0 -> {
                                // Recorded so that a cancelled-credit event for this file closes
                                // the screen.
                                filePath = file.path

                                if (isInApp) {
                                    openProject(Project.createFromFile(filePath, prefs, file.name, filePath, originalPath), intentAction, true, true)
                                } else {
                                    // The path is copied before useCredit, so the callback uses
                                    // the value from the moment of the tap. Cancelling the credit
                                    // closes the screen.
                                    val path = filePath
                                    useCredit(onCancel = { retryLater() }) { _ ->
                                        openProject(Project.createFromFile(path, prefs, file.name, path, originalPath), intentAction, true, true)
                                    }
                                }
                            }
                            1 -> {
                                filePath = file.path

                                // The authority shows whether the URI came through this app's own
                                // "$packageName.fileprovider"; the comparison result goes to
                                // openPdfWithOptions as a flag.
                                val authority = fileIntent.data?.authority

                                openPdfWithOptions(
                                    file,
                                    intentAction,
                                    authority == "$packageName.fileprovider",
                                    originalPath
                                ) { finish() }
                            }
                            else -> {
                                val action = PdfConvertService.Action.values()[it - 2]

                                Analytics.logEvent("Convert PDF", mapOf("via" to intentAction, "action" to action.toAnalyticsParam()))

                                if (!isInApp) {
                                    if (action.requiresProPdf)
                                        beforeProPdfAction()
                                    if (action.requiresProPdf)
                                        beforeProPdfAction()
                                    // The conversion service receives the action's ordinal as
                                    // "index" and the imported file's path as "item", with the
                                    // intent data cleared.
                                    useCredit { _ ->
                                        startServiceCompat(
                                            createIntent(this@FileConversionActivity, PdfConvertService::class.java, "index" to action.ordinal, "item" to file.path)
                                                .setData(null)
                                        )
                                        EventBus.getDefault().post(itemToAddOnSuccess)
                                    }
                                    goToAppOrFinish(viewing)
                                } else {
                                    // Removes the dismiss listener set up in onDownload, so that
                                    // closing the progress dialog no longer cancels anything or
                                    // finishes the screen during the redirect.
                                    progressDialog?.setOnDismissListener(null)

                                    // Deferred until the redirect completes, so the service starts
                                    // and the screen closes only after the target screen is
                                    // opened.
                                    val actionForCallback = {
                                        startServiceCompat(
                                            createIntent(this@FileConversionActivity, PdfConvertService::class.java, "index" to action.ordinal, "item" to file.path)
                                                .setData(null)
                                        )
                                        finish()
                                    }

                                    // A view lands on the "PDFS" tab, a share on the convert
                                    // screen.
                                    if (viewing) {
                                        RedirectTarget.TAB.open(this@FileConversionActivity, "PDFS", andThen = actionForCallback)
                                    } else {
                                        RedirectTarget.CONVERT.open(this@FileConversionActivity, andThen = actionForCallback)
                                    }
                                }
                            }
                        }
                    }.showAlert()

                    // showAlert may return null, and then the list gets no dismiss handling.
                    if (alert != null) {
                        pdfActions.actionList.set(alert.findViewById<View>(androidx.appcompat.R.id.select_dialog_listview))
                        // Closing the list without a choice deletes the imported copy and ends the
                        // screen. After a tap, madeSelection keeps the file for the chosen action.
                        alert.setOnDismissListener {
                            if (!madeSelection) {
                                file.deleteSafely()
                                finish()
                            }
                        }
                    }
                }
                "ai", "doc", "ppt", "docx", "pptx" -> {
                    // The Format whose extension the file has, for example "docx" gives DOCX.
                    val format = ConvertToPdfService.Format.entries.first { it.extension == file.extension }

                    // The format name in the event follows the Format entry, for example "Convert
                    // DOCX".
                    Analytics.logEvent("Convert $format", mapOf("via" to intentAction))

                    // This follows the same credit rule as images, but the service gets the file
                    // path as "item" instead of a data URI.
                    if (isInApp) {
                        startServiceCompat(
                            createIntent(this@FileConversionActivity, ConvertToPdfService::class.java, "index" to format.ordinal, "item" to file.path)
                                .setData(null)
                        )
                    } else {
                        useCredit { _ ->
                            startServiceCompat(
                                createIntent(this@FileConversionActivity, ConvertToPdfService::class.java, "index" to format.ordinal, "item" to file.path)
                                    .setData(null)
                            )
                            EventBus.getDefault().post(itemToAddOnSuccess)
                        }
                    }

                    if (PdfConvertService.Action.MERGE_PDF.requiresProPdf)
                        googlePlayTestPurchase()

                    // With false as the second argument, a user outside the app always just
                    // finishes, guest or not.
                    goToAppOrFinish(viewing, false)
                }
                else -> {
                    // Any extension not listed above, for example "txt", is rejected and its
                    // imported copy removed.
                    showToastLong(R.string.unsupported_file_format)
                    file.deleteSafely()
                    finish()
                }
            }
        }
    }

    /**
     * Closes the screen when a credit prompt for the chosen file was cancelled; the event's number
     * has to equal filePath.hashCode().
     */
    override fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdUseCreditCancelled" && filePath.isNotEmpty() && event.number == filePath.hashCode()) {
            finish()
        }
    }

    /**
     * Either finishes or redirects into the app before finishing. Example: outside the app with
     * alsoGoToAppInGuestMode true and a guest user, the first test is false, so a view opens the
     * "PDFS" tab. With the flag false, any user outside the app just finishes.
     */
    fun goToAppOrFinish(viewing: Boolean, alsoGoToAppInGuestMode: Boolean = false) {
        // Removes the dismiss listener set up in onDownload, so the redirect's own dialog handling
        // can't cancel a download or finish early.
        progressDialog?.setOnDismissListener(null)

        if (!isInApp && (!alsoGoToAppInGuestMode || !isGuest)) {
            finish()
        } else if (viewing) {
            RedirectTarget.TAB.open(this, "PDFS", andThen = { finish() })
        } else {
            RedirectTarget.CONVERT.open(this, andThen = { finish() })
        }
    }
}
