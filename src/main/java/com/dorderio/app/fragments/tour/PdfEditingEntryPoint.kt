/*
 * Drives file picking for PDF editing, import and conversion from a host screen, and also runs PDF
 * security actions and polls background import and conversion status. The implementer supplies the
 * state properties and must forward onCreate, onResume, onSaveInstanceState,
 * onRequestPermissionsResult and bus events to the default methods here. A request stores its
 * format and editing flag, passes premium and permission gates, then opens a picker dialog tagged
 * with this instance's hashCode. A matching "cmdFileSelected" event later sends the picked Uri
 * either to ConvertToPdfService or to openPdfFromUri. Clicks blocked by permissions are remembered
 * by view id and replayed once access is granted, either in the result callback or on resume.
 */
package com.dorderio.app.fragments.tour

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.applyPdfSecurity
import com.dorderio.app.utilities.clearPdfTemp
import com.dorderio.app.utilities.exportPdf
import com.dorderio.app.utilities.handleBusEvent
import com.dorderio.app.utilities.handleFileTransferEvent
import com.dorderio.app.utilities.isFeatureUnlocked
import com.dorderio.app.utilities.isPdfImportAllowed
import com.dorderio.app.utilities.isPdfImportUnlocked
import com.dorderio.app.utilities.openPdfFromUri
import com.dorderio.app.utilities.pickPdfFile
import com.dorderio.app.utilities.sharedPreferences
import com.dorderio.app.utilities.showImportStatusDialog
import com.dorderio.app.utilities.showPdfUpsell
import com.dorderio.app.utilities.showPremiumDialog
import com.dorderio.app.utilities.waitForFilePicker
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.colorOnAccentOfView
import com.dorderio.core.base.getGson
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.isDarkThemeOfFragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Permissions
import com.dorderio.core.util.analyticsName
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.checkOrRequestPermissions
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.error
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioContext
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.showInputAlert
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toDedupedJson
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.warn
import com.dorderio.core.util.withIndex
import com.dorderio.core.util.withStringId
import com.dorderio.core.util.withText
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Contract for any fragment that can trigger PDF-related workflows.
 * The fragment just needs to wire a handful of abstract properties.
 */
interface PdfEditingEntryPoint {

    /**
     * Set by requestFileFor and restored from the saved bundle. It chooses the denial message, is
     * reused when a deferred request is replayed, and decides whether the temp PDF is cleared
     * before opening.
     */
    var requestingPdfForEditing: Boolean
    /**
     * Kept from the last request so openFileUri can still read it when the picked-file event
     * arrives later. Null means a PDF or any-supported pick, which is opened directly instead of
     * converted.
     */
    var format: ConvertToPdfService.Format?
    var awaitingPermissionResult: Boolean
    /**
     * Id of the view whose click waited on permissions; cleared as soon as it is replayed.
     */
    var pendingViewId: Int?
    val isPdfOnly: Boolean
    /**
     * When empty, onEventMainThread ignores the start, media, brand-kit and file-selected
     * commands. A value containing "import" makes editing the default request, and "convert"
     * changes the analytics action name.
     */
    val via: String
    /**
     * While true, the polling loop skips the stored import status and reads only the conversion
     * status.
     */
    val isPdfImportRunning get() = false
    /**
     * Passed to ConvertToPdfService and openPdfFromUri as the target folder.
     */
    val folderId: Long? get() = null

    /**
     * May be null; several calls then fall back to activity2.
     */
    val fragment: ScreenFragment?
    val activity2: ToolbarActivity? get() = fragment?.toolbarActivity

    /**
     * Called by requestFileFor before the picker is built, with the same value used for the
     * picker's mime-type choice.
     */
    fun setAllSupportedFormats(value: Boolean)

    /**
     * The forEditing default equals (!isPdfImportAllowed() || via contains "import").
     * allSupportedFormats defaults to true only for a null format while import is allowed.
     */
    fun requestFileFor(
        format: ConvertToPdfService.Format?,
        forEditing: Boolean = !(isPdfImportAllowed() && !via.contains("import")),
        title: String? = null,
        allSupportedFormats: Boolean = format == null && isPdfImportAllowed()
    ) {
        // Both values are stored before any gate, so a picker opened later by a permission replay
        // still sees them.
        this.format = format
        requestingPdfForEditing = forEditing
        setAllSupportedFormats(allSupportedFormats)

        // True only for image formats; a null format gives false.
        val anyImage = format?.mimeType?.startsWith("image") == true

        logFileRequest(format)

        // A given format decides through its own isPremium flag; with no format the editing flag
        // decides. Example: requestPdf(true) while the feature is locked shows the upsell and no
        // picker.
        if ((format?.isPremium ?: forEditing) && !isFeatureUnlocked())
            fragment?.showPdfUpsell()
        else {
            // Request code 5002 is the one handled in onRequestPermissionsResult. Image formats
            // also ask for the images permission. Only a true result continues here; otherwise the
            // picker waits for a later replay.
            if (fragment?.checkOrRequestPermissions(5002,
                    "android.permission.READ_EXTERNAL_STORAGE",
                    *if (format != null && anyImage)
                        arrayOf(Permissions.MediaPermissions.imagesPermission, "android.permission.WRITE_EXTERNAL_STORAGE")
                    else
                        arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
                ) == true)
            {
                (fragment?.lifecycleScope ?: activity2?.lifecycleScope)?.launchSafely {
                    // Nothing is shown when the host activity is gone.
                    activity2?.let { activity ->
                        val fragment = DialogScreen.FILE_PICKER.create()
                        val mimeType = if (anyImage && allSupportedFormats)
                            "image/*"
                        else
                            format?.mimeType ?: "application/pdf"

                        fragment.withStringId(mimeType)
                        // The "cmdFileSelected" handler compares event.count to hashCode(), so
                        // only the instance that opened this picker handles the chosen file.
                        fragment.withIndex(this@PdfEditingEntryPoint.hashCode())

                        // An explicit title wins over every generated label and skips the
                        // create-flow arguments.
                        if (title != null)
                            fragment.withText(title)
                        else if (anyImage && allSupportedFormats)
                            fragment.withText(getStringRes(R.string.choose_an_image))
                        else if (format != null || !allSupportedFormats) {
                            if (forEditing) {
                                fragment.ensureArguments().putBoolean("argCreateFlow", true)
                                fragment.ensureArguments().putBoolean("argEditing", true)
                            }
                            fragment.withText(getStringRes(R.string.select) + " " + (format ?: "PDF"))
                        } else {
                            // Null format with all formats allowed: the picker always gets the
                            // create flow, and its EXTRA_MIME_TYPES lists the mime type of every
                            // Format value.
                            fragment.ensureArguments().putBoolean("argCreateFlow", true)
                            fragment.ensureArguments().putBoolean("argEditing", forEditing)
                            fragment.ensureArguments().putStringArray(Intent.EXTRA_MIME_TYPES,
                                ConvertToPdfService.Format.values().map { it.mimeType }.toTypedArray())

                            // waitForFilePicker is called only in this multi-format branch.
                            waitForFilePicker()
                        }

                        // The cast requires FILE_PICKER to create a DialogScreenFragment.
                        activity.showDialogScreen(fragment as DialogScreenFragment)
                    }
                }
            }
        }
    }

    /**
     * Forces a PDF-only picker with no format, so the premium gate depends on forEditing alone.
     */
    fun requestPdf(forEditing: Boolean = !(isPdfImportAllowed() && !via.contains("import"))) =
        requestFileFor(null, forEditing, allSupportedFormats = false)

    /**
     * Leaves allSupportedFormats at its default, which lists every supported format only when
     * import is allowed.
     */
    fun requestAnySupportedFile(forEditing: Boolean = !(isPdfImportAllowed() && !via.contains("import"))) =
        requestFileFor(null, forEditing)

    /**
     * The default action asks for the given format, or for a PDF when none is given.
     */
    fun View.setOnClickAndMayUseFileListener(
        format: ConvertToPdfService.Format? = null,
        onClickAndMayUseFile: () -> Unit = {
            if (format != null)
                requestFileFor(format)
            else
                requestPdf()
        }
    ) {
        // On a dark-themed fragment, text buttons get the on-accent color.
        if (fragment?.isDarkThemeOfFragment == true)
            (this as? TextView)?.setTextColor(colorOnAccentOfView)

        // The clicked view's id becomes the receiver, so it can be stored in pendingViewId if
        // permissions are still missing.
        setOnClickListener { it.id.onClickAndMayUseFile(format, onClickAndMayUseFile) }
    }

    /** Receiver is the id of the clicked view, remembered when permissions still need to be granted. */
    fun Int.onClickAndMayUseFile(
        format: ConvertToPdfService.Format? = null,
        onClickAndMayImportPdf: () -> Unit
    ) {
        // Decides whether the images permission is requested as well.
        val anyImage = format?.mimeType?.startsWith("image") == true

        // Despite its name, this is true when the upsell must be shown: the format is premium or
        // import is not allowed, and the feature is locked. Example: a null format while import is
        // allowed gives false, whether or not the feature is locked.
        val isFeatureUnlocked =
            (format != null && format.isPremium || !isPdfImportAllowed()) && !isFeatureUnlocked()

        if (isFeatureUnlocked)
            fragment?.showPdfUpsell()
        else if (fragment?.checkOrRequestPermissions(5002,
                "android.permission.READ_EXTERNAL_STORAGE",
                *if (format != null && anyImage)
                    arrayOf(Permissions.MediaPermissions.imagesPermission, "android.permission.WRITE_EXTERNAL_STORAGE")
                else
                    arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
            ) == true)
                // Runs only when access is already granted; otherwise the view id is kept for
                // onRequestPermissionsResult or onResume.
                onClickAndMayImportPdf()
            else
                pendingViewId = this
    }

    /**
     * The safe cast makes views without a ProgressBar under that id a no-op.
     */
    private fun updateProgressBar(view: View, transferEvent: FileTransferEvent) {
        val pb = view.findViewById<View>(R.id.progressBar) as? ProgressBar

        pb?.progress = transferEvent.progress
        pb?.isIndeterminate = transferEvent.indeterminate
    }

    /**
     * Logs the action, then dispatches on it. andDo runs at the end for every path except a
     * granted SET_PASSWORD, where it runs after a valid password, and REDACT or METADATA with an
     * activity, where it becomes the activity callback.
     */
    fun SecurityAction.execute(project: Project, andDo: (() -> Unit)? = null) {
        Analytics.logEvent("PDF security", mapOf("action" to analyticsName, "from" to via))

        when (this) {
            // An empty stored password is sent as null.
            SecurityAction.UNLOCK ->
                activity2?.applyPdfSecurity(project, password = project.pdfPassword.nullIfEmpty(), updatePassword = true,
                    unlock = true, closeAfter = false)
            SecurityAction.SECURE -> {
                // Unsynced projects are exported as a PDF with an empty password instead. The
                // password is updated only when none is stored.
                if (project.isSynced())
                    activity2?.applyPdfSecurity(project, password = project.pdfPassword,
                        updatePassword = project.pdfPassword.isEmpty(), secure = true, closeAfter = false)
                else
                    exportProjectAsPdf(project, "")
            }
            // Unlock is requested only when no password is stored.
            SecurityAction.REMOVE_PASSWORD ->
                activity2?.applyPdfSecurity(project, updatePassword = true, unlock = project.pdfPassword.isEmpty(),
                    closeAfter = false)
            SecurityAction.SET_PASSWORD -> {
                // Because == binds tighter than ?:, a present fragment's Boolean is used directly,
                // and the activity check runs only without a fragment. If access is not granted,
                // no prompt appears and andDo still runs below.
                if (fragment?.checkOrRequestPermissions(9001,
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE") ?: activity2?.checkOrRequestPermissions(9001,
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE") == true)
                {
                    // validateAndSetPassword returns a string resource id for an error, or null
                    // when the password was applied.
                    activity2?.showInputAlert(R.string.enter_password, R.string.password, inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD) { password ->
                        validateAndSetPassword(project, andDo, password)
                    }
                    // Returns here so andDo does not run a second time; validateAndSetPassword
                    // already calls it.
                    return
                }
            }
            SecurityAction.REDACT,
            SecurityAction.METADATA -> {
                activity2?.let {
                    // The viewer receives the project as JSON and this action's ordinal, and andDo
                    // is handed over as the result callback. The return below stops it from also
                    // running immediately.
                    it.startActivityWithCallback(it.intentFor<ViewerActivity>("argProject" to project.toJson(),
                            "argSkipEditingOptions" to true,
                            "argPdfSecurityAction" to ordinal), andDo)

                    return
                }
            }
        }

        andDo?.invoke()
    }

    /** @return The error message as a string resource */
    private fun validateAndSetPassword(project: Project, andDo: (() -> Unit)?, password: String): Int? {
        // Example: an empty input returns please_specify, and re-entering the stored password
        // returns this_password_is_already_set. In both cases andDo does not run.
        if (password.isEmpty())
            return R.string.please_specify
        else if (password == project.pdfPassword)
            return R.string.this_password_is_already_set
        else {
            // Synced projects are secured in place; others are exported as a PDF carrying the new
            // password.
            if (project.isSynced())
                activity2?.applyPdfSecurity(project, password = password, updatePassword = true, closeAfter = false)
            else
                exportProjectAsPdf(project, password)

            andDo?.invoke()
        }

        return null
    }

    /**
     * Exports through the fragment when one exists, otherwise through the activity.
     */
    private fun exportProjectAsPdf(project: Project, password: String) {
        val fragment = this.fragment
        if (fragment != null)
            fragment.exportPdf(project, ExportFormat.PDF, via, pdfPassword = password)
        else
            activity2?.exportPdf(project, ExportFormat.PDF, via, pdfPassword = password)
    }

    /**
     * Without a saved bundle the current value is kept. The key matches the one written in
     * onSaveInstanceState.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        requestingPdfForEditing =
            savedInstanceState?.getBoolean("REQUESTING_PDF_FOR_EDITING") ?: requestingPdfForEditing
    }

    /** Sets up the screen's file import buttons once its view exists. */
    fun initPdfEditing() = bindFileTypeButtons()

    /**
     * Does nothing until the fragment's view contains clFileTypes. The PDF button gets no format,
     * so it uses requestPdf.
     */
    fun bindFileTypeButtons() {
        fragment?.view?.findViewById<View>(R.id.clFileTypes)?.run {
            // PDF
            findViewById<View>(R.id.bImportPdf).setOnClickAndMayUseFileListener()
            // Adobe Illustrator
            findViewById<View>(R.id.bImportAi).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.AI)
            // Microsoft Word
            findViewById<View>(R.id.bImportDoc).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.DOC)
            // Microsoft PowerPoint
            findViewById<View>(R.id.bImportPpt).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.PPT)
            // PNG
            findViewById<View>(R.id.bImportPng).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.PNG)
            // JPG
            findViewById<View>(R.id.bImportJpg).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.JPG)
            // DOCX
            findViewById<View>(R.id.bImportDocx).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.DOCX)
            // PPTX
            findViewById<View>(R.id.bImportPptx).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.PPTX)
        }
    }

    /**
     * Dispatches bus commands. Anything not matched below is passed to handleBusEvent.
     */
    @Throws(JSONException::class)
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdStartPdfEdit" -> {
                // A null fragment passes the hasActiveView check. With flag true a PDF is
                // requested for editing when import is unlocked, else the premium dialog opens.
                // Any other flag requests any supported file when import is allowed, else the
                // import options are scheduled.
                if (via.isNotEmpty() && fragment?.hasActiveView() != false) {
                    when (event.flag) {
                        true -> if (isPdfImportUnlocked())
                            requestPdf(true)
                        else
                            activity2?.showPremiumDialog("Import PDF")
                        else -> if (isPdfImportAllowed()) {
                            requestAnySupportedFile()
                        } else
                            "cmdShowPdfImportOptions".scheduleTask()
                    }
                }
            }

            "cmdMediaSelected" -> {
                // Only media picked for the CONVERT_IMAGE flow is converted.
                if (via.isNotEmpty() && event.pickingFlow == MediaPickingFlow.CONVERT_IMAGE)
                    convertMediaToPdf(event.media!!)
            }

            "cmdBrandKitElementSelected" -> {
                if (via.isNotEmpty() && event.pickingFlow == MediaPickingFlow.CONVERT_IMAGE)
                    (event.data as? BrandKitImage)?.let { convertMediaToPdf(it.toMedia()) }
            }

            "cmdFileSelected" -> {
                // Only the instance whose hashCode tagged the picker reacts, and only while it has
                // a fragment. The boolean from pickPdfFile is passed on as forEditing.
                if (via.isNotEmpty() && event.count == hashCode() && fragment != null)
                    activity2?.pickPdfFile { openFileUri(event, it) }
            }

            "cmdPdfConvertProgress",
            "cmdPdfConvertSuccess",
            "cmdPdfConvertFail",
            "cmdPdfImportProgress",
            "cmdPdfImportSuccess",
            "cmdPdfImportFail",
            "cmdPdfMergeProgress",
            "cmdPdfMergeSuccess",
            "cmdPdfMergeFail",
            "cmdFileDownloadProgress",
            "cmdFileDownloaded",
            "cmdFileDownloadFail",
            "cmdExportProgress",
            "cmdExportSuccess",
            "cmdExportFail" -> {
                // These transfer events are handled even with an empty via, and also when there is
                // no fragment.
                if (fragment?.hasActiveView() != false) {
                    val transferEvent = event.data as? FileTransferEvent
                    val fail = event.command.endsWith("Fail")

                    // Without a FileTransferEvent payload, the snackbar is dismissed. A toast
                    // follows only for a Fail command whose flag is true or null. Then handling
                    // stops.
                    if (transferEvent == null) {
                        val snackbarRef = fragment?.snackbarRef ?: activity2?.snackbarRef
                        snackbarRef?.get()?.dismiss()

                        if (fail && event.flag != false)
                            activity2.showToastRes(R.string.request_cancelled)

                        return
                    }

                    // A success restarts status polling; checkForPdfNotifications does nothing if
                    // a poll is already active.
                    if (transferEvent.isSuccessEvent)
                        checkForPdfNotifications()

                    activity2?.handleFileTransferEvent(event, fragment)
                }
            }

            else -> activity2?.handleBusEvent(event)
        }
    }

    /**
     * event.data must be a Uri, since the cast is unchecked. A stored format sends the file to
     * ConvertToPdfService with the format's ordinal as "index".
     */
    private fun openFileUri(event: BusEvent, forEditing: Boolean) {
        val data = event.data as Uri

        format.let { _format ->
            when {
                _format != null -> {
                    Analytics.logEvent("Open file", mapOf("via" to via, "extension" to _format.toString()))
                    activity2?.let {
                        it.startServiceCompat(
                            it.intentFor<ConvertToPdfService>("index" to _format.ordinal, "argFolderId" to folderId)
                                .setData(data)
                        )
                    }
                }
                else -> {
                    // The temp PDF is cleared only when the picker reports editing but this
                    // request was not marked for editing.
                    if (!requestingPdfForEditing && forEditing)
                        clearPdfTemp()

                    activity2?.openPdfFromUri(data, via, folderId = folderId)
                }
            }
        }
    }

    private fun ScreenFragment.convertAndOpenDocument(extension: String) {
        val actionName = "${if (requestingPdfForEditing) "Import" else "Open"} ${if (requestingPdfForEditing && !isPdfOnly) "PDF" else "file"}"
        Analytics.logEvent("$actionName", mapOf("via" to via, "extension" to extension))
    }

    /**
     * Example: a url or fileUrl ending in ".JPEG" gives JPG, while ".webp" or a null path gives
     * PNG; the check ignores case. Starting the service needs the fragment's activity.
     */
    private fun convertMediaToPdf(media: Media) {
        val isJpgFormatted =
            media.url?.endsWith(".jpg", true) == true || media.url?.endsWith(".jpeg", true) == true ||
                    media.fileUrl?.endsWith(".jpg", true) == true || media.fileUrl?.endsWith(".jpeg", true) == true
        val format = if (isJpgFormatted) ConvertToPdfService.Format.JPG else ConvertToPdfService.Format.PNG

        if (media.isUploadable)
            fragment?.activity?.let {
                it.startServiceCompat(
                    it.intentFor<ConvertToPdfService>("index" to format.ordinal, "argFolderId" to folderId)
                        .setData(media.fileUrl?.toUri())
                )
            }
        else {
            // Media that is not uploadable is not converted; the temp PDF is cleared and the
            // upsell shown instead.
            clearPdfTemp()
            fragment?.showPdfUpsell()
        }
    }

    /**
     * Only request code 5002 is handled.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            5002 -> {
                // On any denial, a toast names the needed access, worded for editing or for
                // saving, with the support email.
                if (grantResults.anyDenied()) {
                    activity2.showToastOnUiThread(
                        getStringWithArgs(
                            if (requestingPdfForEditing)
                                R.string.s_needs_access_to_your_external_storage_for_you_to_edit_a_pdf
                            else
                                R.string.s_need_access_to_your_downloads_folder_to_save_your_file,
                            SupportContact.supportEmail
                        )
                    )
                } else if (grantResults.isNotEmpty() && activity2?.isResumed == true) {
                    // If the pending view is still found, callOnClick gives a non-null Boolean and
                    // the replayed click replaces the generic request.
                    pendingViewId?.let { viewId ->
                        pendingViewId = null

                        if (fragment?.view?.findViewById<View>(viewId)?.callOnClick() != null)
                            return
                    }

                    // Without a replayable view, a format-less request is repeated with the saved
                    // editing flag; isPdfOnly decides whether all formats are offered.
                    requestFileFor(null, requestingPdfForEditing, allSupportedFormats = isPdfOnly)
                } else if (grantResults.isNotEmpty())
                    // Granted while the activity is not resumed: the replay is left to onResume.
                    awaitingPermissionResult = true
            }
        }
    }

    fun onResume() {
        // The elvis applies only when pendingViewId is null. If it was set, let returns Unit, so
        // requestFileFor is skipped even when the view no longer exists.
        if (awaitingPermissionResult) {
            pendingViewId?.let { viewId ->
                fragment?.view?.findViewById<View>(viewId)?.callOnClick()

                pendingViewId = null
            }
             ?: requestFileFor(null, requestingPdfForEditing, allSupportedFormats = isPdfOnly)
        }

        // Reset on every resume, so a deferred request is replayed at most once.
        awaitingPermissionResult = false

        // Every resume re-checks stored import and conversion status.
        checkForPdfNotifications()
    }

    fun onSaveInstanceState(outState: Bundle) {
        // Restored by onCreate under the same key.
        outState.putBoolean("REQUESTING_PDF_FOR_EDITING", requestingPdfForEditing)
    }

    /**
     * Reads requestingPdfForEditing after requestFileFor has already updated it. Examples: editing
     * with no format gives "edit_everything"; via "convert" with DOCX gives
     * "<analyticsName>_to_pdf"; any image format there gives "image_to_pdf"; otherwise
     * "edit_<analyticsName>", or "edit_pdf".
     */
    private fun logFileRequest(format: ConvertToPdfService.Format?) {
        Analytics.logEvent("Request file for", mapOf(
            "action" to if (requestingPdfForEditing && format == null)
                "edit_everything"
            else if (format != null && via == "convert") {
                val formatName = if (!format.mimeType.startsWith("image")) format.analyticsName else "image"
                "${formatName}_to_pdf"
            } else
                "edit_${format?.analyticsName ?: "pdf"}"
        ))
    }

    fun checkForPdfNotifications() {
        // checkJob lives in the companion, so a single poll at a time is shared by all
        // implementers.
        if (checkJob?.isActive != true)
            checkJob = (fragment?.lifecycleScope ?: activity2?.lifecycleScope)?.launch(ioContext) {
                // Keep polling while an import or conversion is still reported and the status dialog stays up
                while (true) {
                    // A stored "{}" counts as no status, the same as a missing key.
                    val status = if (!isPdfImportRunning) {
                        try {
                            sharedPreferences.getString("prefsKeyPdfImportStatus", null)?.takeUnless { it == "{}" }?.let { value ->
                                val type = object : TypeToken<FileTransferEvent>() {}.type
                                try {
                                    getGson().fromJson<FileTransferEvent>(value, type)
                                } catch (t: CancellationException) {
                                    throw t
                                } catch (t: Throwable) {
                                    // Only duplicate-key errors are retried: the text is parsed
                                    // into a generic object, rebuilt with toDedupedJson, and
                                    // parsed again. Any other failure is logged and gives null.
                                    if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                                        warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", t))

                                        try {
                                            val obj = getGson().fromJson(value, object : TypeToken<Any>() {})

                                            if (obj != null)
                                                getGson().fromJson<FileTransferEvent>(obj.toDedupedJson(), type)
                                            else
                                                null
                                        } catch (t1: CancellationException) {
                                            throw t1
                                        } catch (t1: Throwable) {
                                            error(Exception("$type cannot be deserialized from $value", t1))

                                            null
                                        }
                                    } else {
                                        error(Exception("$type cannot be deserialized from $value", t))

                                        null
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            // Failures reading preferences are logged at level 6 and count as no
                            // status.
                            if (t is CancellationException)
                                throw t
                            logThrowable(6, t)

                            null
                        }
                    } else
                        null

                    // The conversion status is read the same way, but even while an import is
                    // running.
                    val convert = try {
                        sharedPreferences.getString("prefsKeyConvertStatus", null)?.takeUnless { it == "{}" }?.let { value ->
                            val type = object : TypeToken<FileTransferEvent>() {}.type
                            try {
                                getGson().fromJson<FileTransferEvent>(value, type)
                            } catch (t: CancellationException) {
                                throw t
                            } catch (t: Throwable) {
                                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                                    warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", t))

                                    try {
                                        val obj = getGson().fromJson(value, object : TypeToken<Any>() {})

                                        obj?.let { getGson().fromJson<FileTransferEvent>(it.toDedupedJson(), type) }
                                    } catch (t1: CancellationException) {
                                        throw t1
                                    } catch (t1: Throwable) {
                                        error(Exception("$type cannot be deserialized from $value", t1))

                                        null
                                    }
                                } else {
                                    error(Exception("$type cannot be deserialized from $value", t))

                                    null
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        if (t is CancellationException)
                            throw t
                        logThrowable(6, t)

                        null
                    }

                    // Polling stops once neither status is a success event.
                    if (status?.isSuccessEvent != true && convert?.isSuccessEvent != true)
                        break

                    // Polling also stops when the activity is gone, or when showImportStatusDialog
                    // returns false.
                    val activity = activity2 ?: break

                    if (!activity.showImportStatusDialog(status, convert, true))
                        break

                    // Waits 10,000 ms before the next read.
                    delay(TIMEOUT_MILLIS)
                }
            }
    }

    companion object {
        /**
         * Same literal used by onCreate and onSaveInstanceState.
         */
        const val keyRequestingPdfForEditing = "REQUESTING_PDF_FOR_EDITING"

        /**
         * Process-wide; the guard in checkForPdfNotifications reads it so a second poll is not
         * started while one is active.
         */
        private var checkJob: Job? = null

        /**
         * 10 seconds, which is 10,000 ms between polls.
         */
        private val TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10)
    }
}
