/*
 * Starts the PDF conversion service with intent extras and returns the result of
 * startServiceCompat. The extras hold the format, target url, folder id and a file name ending in
 * .pdf.
 */
package com.dorderio.app.utilities

import android.content.ComponentName
import android.content.Context
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.startServiceCompat

suspend fun Context.startConvertToPdfService(
    convertFormat: ConvertToPdfService.Format,
    targetUrl: String,
    folderId: Long,
    sourceName: String
): ComponentName? {
    // The check ignores case, so "Doc.PDF" stays as it is and "Doc" becomes "Doc.pdf".
    val filename = if (sourceName.endsWith(".pdf", true)) sourceName else "$sourceName.pdf"

    // The format goes as its enum ordinal, so reordering the Format constants changes how it is
    // read.
    return startServiceCompat(
        intentOf(
            ConvertToPdfService::class.java,
            "index" to convertFormat.ordinal,
            "item" to targetUrl,
            "argFolderId" to folderId,
            "text" to filename,
            "already_converted" to true
        ).setData(null)
    )
}
