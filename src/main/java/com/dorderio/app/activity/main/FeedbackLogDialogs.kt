package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.businesscards.R
import com.dorderio.core.util.AlertBuilder
import org.json.JSONObject
import java.io.File

/**
 * Holds the callbacks behind the attach-log dialog, and every path ends in
 * DesignEditorActivity.sendFeedback with the same reason, data, page id and error.
 * setAttachLogButtons adds two buttons to a caller's AlertBuilder: Yes passes the log file and No
 * passes null. The other functions only forward to these two outcomes, and the DialogInterface
 * they take is not passed on to sendFeedback.
 */
internal object FeedbackLogDialogs {
    /**
     * Forwards unchanged to sendFeedbackWithoutLog, so both names send the feedback with a null
     * log file.
     */
    fun sendFeedbackWithoutLogFromDialog(
        activity: DesignEditorActivity,
        reason: String,
        joData: JSONObject?,
        pageId: Long,
        error: String?,
        di: DialogInterface
    ) = sendFeedbackWithoutLog(activity, reason, joData, pageId, error, di)

    fun sendFeedbackWithoutLog(
        activity: DesignEditorActivity,
        reason: String,
        joData: JSONObject?,
        pageId: Long,
        error: String?,
        di: DialogInterface
    ) = activity.sendFeedback(reason, joData, pageId, error, null)

    /**
     * Delegates to setAttachLogButtons with the same arguments; it adds buttons to alert and
     * returns nothing, so showing the dialog stays with the caller.
     */
    fun buildAttachLogDialog(
        file: File,
        activity: DesignEditorActivity,
        reason: String,
        joData: JSONObject?,
        pageId: Long,
        error: String?,
        alert: AlertBuilder<*>
    ) = setAttachLogButtons(file, activity, reason, joData, pageId, error, alert)

    // "Yes" attaches the log file, "No" sends the feedback without it
    fun setAttachLogButtons(
        file: File,
        activity: DesignEditorActivity,
        reason: String,
        joData: JSONObject?,
        pageId: Long,
        error: String?,
        alert: AlertBuilder<*>
    ) {
        with(alert) {
            positiveButton(R.string.yes) { sendFeedbackWithLogOnYes(file, activity, reason, joData, pageId, error, it) }
            // No still sends the feedback, just without the file, so declining the attachment
            // never drops the report.
            negativeButton(R.string.no) { sendFeedbackWithoutLog(activity, reason, joData, pageId, error, it) }
        }
    }

    /**
     * Same send as sendFeedbackWithLogOnYes, with the file attached.
     */
    fun sendFeedbackWithLogFromDialog(
        file: File,
        activity: DesignEditorActivity,
        reason: String,
        joData: JSONObject?,
        pageId: Long,
        error: String?,
        di: DialogInterface
    ) = activity.sendFeedback(reason, joData, pageId, error, file)

    fun sendFeedbackWithLogOnYes(
        file: File,
        activity: DesignEditorActivity,
        reason: String,
        joData: JSONObject?,
        pageId: Long,
        error: String?,
        di: DialogInterface
    ) = activity.sendFeedback(reason, joData, pageId, error, file)
}
