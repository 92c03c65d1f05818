package com.dorderio.app.utilities

/**
 * The local file of the PDF stored for the project with [projectId] (its url doubles as id for
 * PDF projects), or null when none was stored.
 */
fun pdfFilePath(projectId: String): String? =
    userPrefs().getString("prefsKeyPdfFilePathForUrl_$projectId", null)?.takeIf { it.isNotEmpty() }
