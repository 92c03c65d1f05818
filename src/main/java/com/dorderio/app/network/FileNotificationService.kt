/*
 * Base class for services that show a notification for each file transfer and mirror every
 * progress, success and failure state as a FileTransferEvent on the bus. The subclass picks the
 * bus command names and the preferences key through the constructor; any null one turns off that
 * event or the stored status. showProgress, showSuccess and showFailure each draw the notification
 * first and then call storeAndPostStatus. That call saves the latest status as JSON for a
 * signed-in user and posts it. cancelByTag and onProgressStopped clear the stored status by
 * posting the fail command with null data.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.displaySize
import com.dorderio.app.utilities.enqueueDownload
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isSigningIn
import com.dorderio.app.utilities.sizeInMb
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.editor
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.resFormattedString
import com.dorderio.core.base.resPluralString
import com.dorderio.core.base.resString
import com.dorderio.core.base.storeString
import com.dorderio.core.base.storedString
import com.dorderio.core.base.tempFolder
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.info
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.toJson
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.withContextSafely
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.roundToLong

/**
 * userPrefsStatusKey names the one preferences entry holding the latest status, so each new state
 * overwrites the one before it. The three event strings serve both as bus command names and as the
 * event field of the posted payload.
 */
abstract class FileNotificationService(
    open val userPrefsStatusKey: String?,
    open val progressEvent: String?,
    open val successEvent: String?,
    open val failEvent: String?
) : NotificationService() {
    companion object {
        const val MAX_PINGS = 20

        /**
         * Posts a failure without showing a notification. The notification id comes from
         * requestId, which defaults to the url, so it matches the id used by postDownloadStatus
         * for the same request.
         */
        fun postDownloadFail(url: String, name: String, requestId: String = url) {
            BusEvent(
                "cmdFileDownloadFail",
                FileTransferEvent(
                    event = "cmdFileDownloadFail",
                    uri = url,
                    notificationId = NotificationService.getNotificationId(requestId),
                    progress = 0,
                    indeterminate = true,
                    expectUserAction = false,
                    status = resFormattedString(R.string.failed_to_download_s, name)
                )
            ).postDelayed()
        }

        /**
         * statusHeading is computed from longWaitPossible, which comes before it in the list. So
         * passing longWaitPossible = true adds the "may take a while" line, unless the caller
         * supplies its own heading.
         */
        fun postDownloadStatus(
            url: String,
            name: String,
            requestId: String = url,
            event: String = "cmdFileDownloadProgress",
            longWaitPossible: Boolean = false,
            statusHeading: String = "${resString(R.string.downloading_file)} ${
                resString(R.string.check_your_notifications_for_requested_download)
            }${if (longWaitPossible) "\n${resString(R.string.this_may_take_a_while)}" else ""}"
        ) {
            BusEvent(
                event,
                FileTransferEvent(
                    event = event,
                    uri = url,
                    notificationId = NotificationService.getNotificationId(requestId),
                    progress = 0,
                    indeterminate = true,
                    expectUserAction = false,
                    status = "$name\n$statusHeading"
                )
            ).postDelayed()
        }
    }

    /**
     * The lambda returns true while the notification for id is still there. It cancels by tag on
     * the UI dispatcher, so a successful cancel returns false and ends the pinging.
     */
    val keepPinging: suspend (NotificationService, String) -> Boolean = { _, id ->
        withContext(uiDispatcher()) {
            !cancelByTag(id)
        }
    }

    /**
     * Appended under the text of every progress status, so subclasses override it to change that
     * second line.
     */
    open val statusHeading: String get() = processingText

    open var pendingRequestId: String? = null

    /**
     * A stopped progress leaves no result, so the stored status is removed and the fail command is
     * posted with null data.
     */
    override fun onProgressStopped() {
        failEvent?.storeAndPostStatus(null)
    }

    /**
     * Routes the base class's progress calls through showProgress with sendStatusEvent =
     * !temporary. That makes the condition in showProgress reduce to !temporary, and no cancel
     * button is added.
     */
    override fun showProgressNotification(
        uri: String,
        text: String,
        progress: Int,
        indeterminate: Boolean,
        temporary: Boolean,
        notificationBuilder: NotificationCompat.Builder,
        log: Boolean
    ) = showProgress(uri, text, progress, indeterminate, temporary, !temporary, false, false, notificationBuilder, log)

    open fun showProgress(
        uri: String,
        text: String,
        progress: Int = 100,
        indeterminate: Boolean = false,
        temporary: Boolean = false,
        sendStatusEvent: Boolean = !temporary,
        cancelAction: Boolean = false, // Adds a cancel button unless alreadyHasCancelIntent is true
        alreadyHasCancelIntent: Boolean = false,
        notificationBuilder: NotificationCompat.Builder = createBuilder(),
        log: Boolean = true
    ): NotificationCompat.Builder {
        // The button is added before super draws the builder, so it appears in the same
        // notification update.
        if (cancelAction && !alreadyHasCancelIntent)
            createCancelAllIntent()?.let { cancelIntent ->
                notificationBuilder.addActionWithTitle(
                    R.drawable.ic_close_24dp,
                    android.R.string.cancel,
                    cancelIntent
                )
            }

        super.showProgressNotification(uri, text, progress, indeterminate, temporary, notificationBuilder, log)

        // A non-temporary update is always stored, even with sendStatusEvent false; that flag then
        // only travels as the BusEvent flag. Example: temporary = true and sendStatusEvent = false
        // posts nothing. temporary = false and sendStatusEvent = false stores the status and posts
        // it with flag false.
        if (sendStatusEvent || !temporary) {
            progressEvent?.let { command ->
                command.storeAndPostStatus(
                    FileTransferEvent(
                        event = command,
                        uri = uri,
                        notificationId = NotificationService.getNotificationId(uri),
                        progress = progress,
                        indeterminate = indeterminate,
                        expectUserAction = false,
                        status = "$text\n$statusHeading",
                        action = if (cancelAction) FileAction.CANCEL else null
                    ),
                    null,
                    sendStatusEvent,
                    log
                )
            }
        }

        return notificationBuilder
    }

    /**
     * Resolves the heading resource and delegates to the String overload. The default text uses
     * the name saved under prefsKeyNameForUrl_ plus the uri for http uris, and the file name
     * otherwise.
     */
    fun showFailure(
        retryIntent: Intent?,
        uri: String,
        text: String = resFormattedString(
            R.string.failed_to_upload_s,
            if (uri.startsWithHttp)
                userPrefs().storedString("prefsKeyNameForUrl_$uri")
            else
                File(uri).name
        ),
        @StringRes heading: Int,
        action: FileAction? = null,
        pendingIntent: PendingIntent? = null,
        modify: ((NotificationCompat.Builder) -> Unit)? = null
    ) = showFailure(retryIntent, uri, text, resString(heading), action, pendingIntent, modify)

    open fun showFailure(
        retryIntent: Intent?,
        uri: String,
        text: String = resFormattedString(
            R.string.failed_to_upload_s,
            if (uri.startsWithHttp)
                userPrefs().storedString("prefsKeyNameForUrl_$uri")
            else
                File(uri).name
        ),
        heading: String? = null,
        action: FileAction? = null,
        pendingIntent: PendingIntent? = null,
        modify: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        // false is passed where showSuccess passes expectUserAction, so failures are never shown
        // as waiting for the user.
        showFailureNotification(retryIntent, uri, text, heading, pendingIntent, false, modify)
        failEvent?.let { command ->
            command.storeAndPostStatus(FileTransferEvent(
                event = command,
                uri = uri,
                notificationId = NotificationService.getNotificationId(uri),
                progress = 100,
                indeterminate = false,
                expectUserAction = false,
                status = "$text${if (heading != null) "\n$heading" else ""}",
                action = action ?: if (retryIntent != null) FileAction.RETRY else null
            ), retryIntent)
        }
    }

    override fun cancelByTag(uri: String): Boolean {
        // The clean-up runs only for a notification that is still active. super.cancelByTag below
        // is called either way, and its result is returned.
        if (matchesActiveNotification(uri)) {
            info("Cancelled ${uri.hideUrl()}")

            failEvent?.storeAndPostStatus(null)

            // Only local paths can be files. The temp folder path is handed over so that only
            // files inside it are removed.
            if (!uri.startsWithHttp)
                File(uri).deleteIfInTempFolder(tempFolder().path)
        }

        return super.cancelByTag(uri)
    }

    /**
     * indeterminateStatus defaults to true when there is no pendingIntent. So a success with
     * nothing to open is posted as indeterminate, and one with a tap target as determinate.
     */
    open fun showSuccess(
        uri: String,
        text: String = resFormattedString(R.string.successfully_uploaded_s, if (uri.startsWithHttp) userPrefs().storedString("prefsKeyNameForUrl_$uri") else File(uri).name),
        heading: String? = null,
        action: FileAction? = null,
        pendingIntent: PendingIntent? = null,
        expectUserAction: Boolean = false,
        indeterminateStatus: Boolean = pendingIntent == null,
        modify: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        showSuccessNotification(uri, text, heading, pendingIntent, expectUserAction, modify)
        successEvent?.let { command ->
            command.storeAndPostStatus(FileTransferEvent(
                event = command,
                uri = uri,
                notificationId = NotificationService.getNotificationId(uri),
                progress = 100,
                indeterminate = indeterminateStatus,
                expectUserAction = expectUserAction,
                status = "$text${if (heading != null) "\n$heading" else ""}",
                action = action
            ))
        }
    }

    /**
     * Returns true after showing an upgrade or split failure, so the caller should stop. The
     * checks run in order and the first match returns. For a free user, the page limit is tested
     * before the size limit, and both come before the 200-page hard cap. hardLimits only gates the
     * analytics logging and the hard cap.
     */
    suspend fun exceedsPdfLimits(
        hardLimits: Boolean,
        pages: Int,
        uri: String,
        file: File,
        upgradeReason: String,
        notificationId: Int = NotificationService.getNotificationId(uri)
    ): Boolean {
        // notificationId serves as the PendingIntent request code and as the "item" extra, so the
        // upgrade screen can refer back to this notification.
        if (isFreeUser() && pages > AppConfig.freePdfPageLimit) {
            if (hardLimits) {
                Analytics.logEvent("Edit PDF fail", mapOf(
                    "error" to "page_limit_hit",
                    "pages" to pages.toString()
                ))
            }

            showFailure(
                null,
                uri,
                resFormattedString(R.string.upgrade_for_files_with_more_than_d_pages, AppConfig.freePdfPageLimit),
                resPluralString(R.plurals.p_page_limit, pages),
                FileAction.UPGRADE,
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    intentFor<UpgradeActivity>(
                        "argReason" to upgradeReason,
                        "item" to notificationId
                    ),
                    pendingIntentFlags()
                )
            )

            return true
        }

        // The length is read on the IO dispatcher. For analytics, the size in MB falls back to -1
        // if that read fails, so logging cannot stop the failure from being shown.
        if (isFreeUser() && withContext(ioDispatcher()) { file.length() } > AppConfig.freePdfSizeLimitBytes) {
            if (hardLimits) {
                Analytics.logEvent("Edit PDF fail", mapOf(
                    "error" to "size_limit_hit",
                    "size_mb" to (withContextSafely(ioDispatcher()) { sizeInMb(file).roundToLong() } ?: -1L).toString()
                ))
            }

            showFailure(
                null,
                uri,
                resFormattedString(R.string.upgrade_for_files_bigger_than_d_mb, AppConfig.freePdfMbLimit),
                resFormattedString(R.string.s_mb_file_exceeds_limit, withContext(ioDispatcher()) { file.displaySize }),
                FileAction.UPGRADE,
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    intentFor<UpgradeActivity>(
                        "argReason" to upgradeReason,
                        "item" to notificationId
                    ),
                    pendingIntentFlags()
                )
            )

            return true
        }

        // This cap is checked for every user, not only free ones, and only when hardLimits is set.
        // Example: 250 pages reaches it if the free checks above did not match first.
        if (hardLimits && pages > 200) {
            Analytics.logEvent("Edit PDF fail", mapOf(
                "error" to "page_hard_limit_hit",
                "pages" to pages.toString()
            ))

            // The same PendingIntent is the tap target and the extra Split PDF button. It asks
            // PdfConvertService to split this uri, passing the page count and marking the split as
            // caused by the hard limit.
            PendingIntent.getService(
                this,
                notificationId,
                intentFor<PdfConvertService>(
                    "index" to PdfConvertService.Action.SPLIT_PDF.ordinal,
                    "item" to uri,
                    "argPageCount" to pages,
                    "argSplitByHardLimit" to true
                ),
                pendingIntentFlags()
            ).let { pendingIntent ->
                showFailure(
                    null,
                    uri,
                    resFormattedString(R.string.pdfs_currently_cant_exceed_d_pages, 200),
                    resPluralString(R.plurals.p_page_limit, pages),
                    FileAction.SPLIT_PDF,
                    pendingIntent,
                    modify = { it.addActionWithTitle(R.drawable.ic_call_split_24dp, R.string.split_pdf, pendingIntent) }
                )
            }

            return true
        }

        return false
    }

    /**
     * A null status removes the stored entry instead of writing "null".
     */
    fun String.storeAndPostStatus(status: FileTransferEvent?, intent: Intent? = null, sendStatusEvent: Boolean = true, log: Boolean = true) {
        "About to post $status".takeIf { log }?.let { info(it) }
        userPrefsStatusKey?.let {
            // Status is only stored for a user who is signed in or signing in; for anyone else the
            // bus event still goes out, but nothing is saved.
            if (isSignedIn() || isSigningIn()) {
                if (status != null)
                    userPrefs().editor().putString(it, toJson(status)).apply()
                else
                    userPrefs().removeKey(it)
            }
        }

        // The receiver string is the bus command name. Posting happens even when no status key is
        // configured; the status rides as data, the retry intent as extra and sendStatusEvent as the flag.
        BusEvent(this, data = status, extra = intent, flag = sendStatusEvent).postDelayed()
    }

    /**
     * Hands the download to enqueueDownload, and the callback gets the download id or null. The
     * retry intent is used only if enqueuing fails.
     */
    fun startDownload(
        retryIntent: Intent,
        url: String,
        name: String,
        requestId: String,
        knownMimeType: String? = null,
        statusHeading: String = "${resString(R.string.downloading_file)} ${
            resString(R.string.check_your_notifications_for_requested_download)
        }"
    ) {
        enqueueDownload(this, url, name, knownMimeType) { id ->
            if (id != null) {
                // Maps the download id to requestId, so later handling of that download can find
                // the request that started it.
                userPrefs().storeString("prefsKeyShareAfterDownload_$id", requestId)
                progressEvent?.let { postDownloadStatus(url, name, requestId, it, statusHeading = statusHeading) }
                // Removes the request's own notification once the download has been queued, using
                // requestId as the tag.
                hideNotification(requestId, true)
            } else {
                // No heading is passed; the RETRY action follows from the non-null retryIntent.
                showFailure(retryIntent, url, resFormattedString(R.string.failed_to_download_s, name))
            }
        }
    }
}
