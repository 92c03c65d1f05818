/*
 * Models one file transfer event: its event name, uri, notification id, progress and status, plus
 * flags derived from them. finished checks only the event name's suffix, while isSuccessEvent also
 * needs indeterminate set and an action that is null or an upgrade. status and action can change
 * after construction.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.hideUrl
import com.google.android.gms.common.annotation.KeepName

class FileTransferEvent(
    @KeepName val event: String,
    @KeepName val uri: String,
    @KeepName val notificationId: Int,
    @KeepName val progress: Int,
    @KeepName val indeterminate: Boolean,
    @KeepName val expectUserAction: Boolean,
    @KeepName var status: String,
    @KeepName var action: FileAction? = null,
    @KeepName val projectId: String? = null,
    @KeepName val retryAction : String? = null
) {
    // Keeps the whole status when its first line is a sentence, otherwise drops the first line
    val shortStatus
        get() = if (status.substringBefore('\n').contains(' ')) status else status.substringAfter('\n')

    /** The transfer has ended, whether it succeeded or failed. */
    val finished: Boolean
        get() = event.endsWith("Success") || event.endsWith("Fail")

    val isUpgradeAction
        get() = action == FileAction.UPGRADE || action == FileAction.UPGRADE_PROCESSING

    /**
     * True only for the four listed success events; for example, cmdExportSuccess with
     * indeterminate true and a null action gives true, but the same event with indeterminate false
     * gives false.
     */
    val isSuccessEvent
        get() = (event == "cmdPdfImportSuccess" || event == "cmdExportSuccess" ||
                event == "cmdPdfConvertSuccess" || event == "cmdPdfMergeSuccess") && indeterminate
                && (action == null || isUpgradeAction)

    /**
     * The uri is passed through hideUrl, and retryAction is not included.
     */
    override fun toString() =
        "event: $event, uri: ${uri.hideUrl()}, notificationId: $notificationId, progress: $progress, indeterminate: $indeterminate, expectUserAction: $expectUserAction, status: $status, action: $action, projectId: $projectId"
}
