/*
 * Opens a PDF editor with the "downgrade" argument, trying App.PDF_EDITOR, then two fixed package
 * names in order, opening the first one installed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.openPackage

internal suspend fun SettingsActivity.downgradePdfEditor() {
    if (App.PDF_EDITOR.isInstalled(this)) {
        openApp(App.PDF_EDITOR, "downgrade")
    } else if (App.isPackageInstalled("com.dorderio.pdfeditor", this@downgradePdfEditor)) {
        openPackage("com.dorderio.pdfeditor", App.PDF_EDITOR.appName(), "downgrade")
    } else if (App.isPackageInstalled("com.dorderio.pdf", this@downgradePdfEditor)) {
        openPackage("com.dorderio.pdf", App.PDF_EDITOR.appName(), "downgrade")
    } else {
        // With none installed, this makes the same openApp call as the first branch.
        openApp(App.PDF_EDITOR, "downgrade")
    }
}
