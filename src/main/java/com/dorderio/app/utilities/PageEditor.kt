package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.Project

/**
 * Opens [project] in the design editor on the page at index [page], which has the size [width] x
 * [height] in [unit] of the format [formatId].
 */
fun Activity.openPageEditor(project: Project, page: Int, width: Float, height: Float, unit: String, formatId: Long) {
    startActivity(
        RedirectTarget.OPEN_EDITOR.destination(this, project.id, "page_editor", project)
            .putExtra("argProject", project.toJsonString())
            .putExtra("argEditorCurrentPage", page + 1)
            .putExtra("argPageWidth", width)
            .putExtra("argPageHeight", height)
            .putExtra("argPageUnit", unit)
            .putExtra("argFormatId", formatId)
    )
}
