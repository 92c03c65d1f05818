package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes

/** Text of the notification of a queued import: processing, and how many files wait in line. */
fun queueText(queueSize: Int): String =
    getStringRes(R.string.processing) + if (queueSize > 1) " ($queueSize)" else ""

/** The import of the PDF at [url] was accepted: its font decisions wait for no further submission. */
fun clearPendingImport(url: String) {
    defaultPrefs().edit().remove("prefsKeyPdfReadyForSubmissionForUrl_$url").apply()
}

/** How many PDFs this user has imported into designs. */
fun usageCount(): Int =
    userPrefs().all.keys.count { it.startsWith("userPrefsKeyProjectCreatedWithoutOpening_") }
