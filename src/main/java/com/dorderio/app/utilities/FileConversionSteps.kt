package com.dorderio.app.utilities

import android.app.Activity
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.util.info
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File

/** Text of the file dialog's first option, which imports the PDF as a project to edit. */
fun projectOptionTextRes(): Int = R.string.import_and_edit

/** Tracks that a conversion only Pro PDF users get without credits was picked. */
fun beforeProPdfAction() = Analytics.track("Pro PDF action")

/**
 * Whether Google Play can take a purchase on this device, checked before a conversion that may
 * lead to one; the outcome is logged.
 */
fun Activity.googlePlayTestPurchase(): Boolean {
    val available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    info("Google Play purchases ${if (available) "available" else "unavailable"}")
    return available
}

/**
 * Lists each shared PDF in [files] (value: the path it was shared from, when the app cannot read
 * it there) as a PDF project, so the app shows them. False when there was none.
 */
fun Activity.fetchAndShowFiles(files: Map<File, String?>, via: String, prefs: SharedPreferences): Boolean {
    for ((file, originalPath) in files) {
        val project = Project.createFromFile(file.path, prefs, file.name, file.path, originalPath)
        Project.save(project, this, prefs)
    }
    if (files.isNotEmpty())
        Analytics.logEvent("Import shared PDFs", mapOf("via" to via, "count" to files.size.toString()))
    return files.isNotEmpty()
}
