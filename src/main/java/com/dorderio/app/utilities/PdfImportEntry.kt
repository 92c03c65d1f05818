package com.dorderio.app.utilities

import android.net.Uri
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment

/** Offers the upgrade that unlocks the PDF import tools. */
fun ScreenFragment.showPdfUpsell() {
    context?.showPremiumDialog("Import PDF")
}

/** Imports the file at [uri] as a PDF project in folder [folderId] (null: the root) and opens it. */
fun ToolbarActivity.openPdfFromUri(uri: Uri, via: String, folderId: Long? = null) =
    importFile(uri, via, "Open file", folderId ?: 0L) { project -> openProject(project) }
