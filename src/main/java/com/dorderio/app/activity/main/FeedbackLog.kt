/*
 * Writes the log text to a file and measures it with fileSizeInMb; above the threshold, the user
 * is asked on the main dispatcher whether to attach it, with the buttons wired by
 * FeedbackLogDialogs. Otherwise the feedback is sent at once on the main dispatcher with the file
 * attached.
 */
package com.dorderio.app.activity.main

import android.text.format.Formatter
import com.dorderio.businesscards.R
import com.dorderio.app.utilities.fileSizeInMb
import com.dorderio.app.utilities.writeToFile
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.showDialog
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Larger logs are only attached after the user agrees to it
suspend fun DesignEditorActivity.sendFeedbackLog(logJsonString: String, reason: String, joData: JSONObject?, pageId: Long, error: String?) {
    val file = writeToFile(logJsonString, "html")
    // The human-readable size is built for the dialog text, while the numeric size only drives the
    // threshold check.
    val sizeString = Formatter.formatShortFileSize(this, file.length())
    val size = fileSizeInMb(file)
    // The check is strictly greater, so a size of exactly 0.5 skips the dialog and attaches the
    // file without asking.
    if (size > 0.5)
        withContext(mainDispatcher) {
            showDialog(createMessageAlert(
                getStringWithArgs(R.string.would_you_like_to_attach_the_design_info_incurring_s_q, sizeString),
                getStringRes(R.string.attach_design_info_q)
            ) { FeedbackLogDialogs.setAttachLogButtons(file, this@sendFeedbackLog, reason, joData, pageId, error, this) })
        }
    else
        withContext(mainDispatcher) {
            sendFeedback(reason, joData, pageId, error, file)
        }
}
