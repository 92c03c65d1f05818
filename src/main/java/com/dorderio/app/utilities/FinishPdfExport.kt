/*
 * Reports a finished PDF on the event bus, then optionally opens the rate-app dialog.
 */
package com.dorderio.app.utilities

import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.gson
import java.io.File

fun finishPdfExport(uri: String, pdfWithOptions: File, showRating: Boolean, activity: ToolbarActivity) {
    val path = pdfWithOptions.path
    // The message is the finished string and the file name on a second line.
    val text = "${getStringRes(R.string.finished)}\n${pdfWithOptions.name}"

    // Posts a file-transfer event with the OPEN action; the path goes as a one-element JSON string
    // list, serialized with StringListTypeToken.
    BusEvent(
        "cmdFileDownloaded",
        FileTransferEvent(
            "cmdFileDownloaded",
            uri,
            0,
            100,
            false,
            true,
            text,
            FileAction.OPEN,
            gson.toJson(listOf(path), StringListTypeToken().type)
        )
    ).postDelayed()

    // The dialog is shown only when showRating is true.
    if (showRating)
        activity.showDialogScreen(DialogScreen.RATE_APP)
}
