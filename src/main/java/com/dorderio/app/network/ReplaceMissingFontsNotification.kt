/*
 * Posts a success-style notification that marks the named import as needing action and tags it
 * with the replace-missing-fonts file action.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.FileAction
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.addActionWithTitle

private fun addReplaceFontsAction(intent: PendingIntent, builder: NotificationCompat.Builder) {
    builder.addActionWithTitle(
        R.drawable.ic_picture_as_pdf_24dp, R.string.replace_missing_fonts, intent
    )
}

internal fun PdfImportService.showReplaceMissingFontsNotification(
    url: String, name: String, contentIntent: PendingIntent
) {
    // The same content intent opens the notification and backs the added replace-fonts button, so
    // tapping either one leads to the same place.
    showSuccess(
        url,
        getStringWithArgs(R.string.action_required_for_s, name),
        null, FileAction.REPLACE_MISSING_FONTS, contentIntent, true
    ) { addReplaceFontsAction(contentIntent, builder = it) }
}
