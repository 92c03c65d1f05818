package com.dorderio.app.utilities

import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.cacheDirectory
import com.dorderio.core.util.intentFor
import java.io.File

/**
 * The key an AI flow of the editor is known by in the usage log and in the `argReason` of its
 * screens: the name of the element action that starts it.
 */
fun String.legacyFlowKey(): String = this

/** Tells the user that [feature] needs a connection, which is missing. */
fun ToolbarActivity.showNotice(feature: String) {
    Analytics.logEvent("Offline notice", mapOf("feature" to feature))
    showConnectionError()
}

/** Logs that a design was opened from this list. */
fun Projects.logUsage() = Analytics.logEvent("Design opened", mapOf("from" to via))

/**
 * Opens the PDF [project] in the viewer; [via] names the opening screen for the usage log,
 * [editing] opens it for editing and [hideImport] hides its edit button.
 */
fun ToolbarActivity.openPdf(project: Project, via: String, editing: Boolean = false, hideImport: Boolean = false) {
    Analytics.logEvent("PDF opened", mapOf("from" to via))
    startActivity(
        intentFor<ViewerActivity>(
            "argProject" to project.toJson(),
            "argEditing" to editing,
            "argHideImport" to hideImport,
            "text" to via
        )
    )
}

/** Whether the editor holds a project and has saved its latest change. */
fun DesignEditorActivity.ensureProjectSaved(): Boolean = project != null && savedVersion >= currentVersion

/**
 * Where the preview of a page of [width] x [height] (design units), made on the fly at [x] x [y]
 * px, is kept until the server has the page image.
 */
fun onTheFlyCachePath(width: Double, height: Double, x: Int, y: Int): String =
    File(File(cacheDirectory, "onTheFly"), "${width}x${height}_${x}x${y}.png").path

/** Drops what the last editor left behind (its element search results) before another one opens. */
fun resetEditorState() = Cache.editorElements.clear()
