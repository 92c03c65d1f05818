package com.dorderio.app.network

import android.content.Intent
import android.graphics.RectF
import com.google.gson.reflect.TypeToken

/**
 * The PDF import service that [PdfImportActivity][com.dorderio.app.activity.PdfImportActivity] and the scheduled
 * imports start. Its import steps are the PdfImportService extensions beside this file; joining them up from
 * [handleIntent] is still open, so for now a started import only clears its notification.
 */
class PdfImportService : FileNotificationService(
    "prefsKeyPdfImportStatus",
    "cmdPdfImportProgress",
    "cmdPdfImportSuccess",
    "cmdPdfImportFail"
) {
    override fun handleIntent(intent: Intent) {
        hideNotification(intent.toString(), true)
    }

    /**
     * Subclasses pin a generic type at compile time so Gson can read it back at runtime despite
     * erasure.
     */
    class ObjectTypeToken : TypeToken<Any>()
    class RectFTypeToken : TypeToken<RectF>()
    class StringListTypeToken : TypeToken<List<String>>()
    class ObjectTypeTokenAlt : TypeToken<Any>()
}
