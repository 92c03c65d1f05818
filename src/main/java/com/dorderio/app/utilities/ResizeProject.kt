package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.core.util.intentFor
import org.json.JSONObject

/**
 * Resizes [project] to [width] × [height] [unit]: the editor opens it at [page] (one-based) and sets the new size,
 * of the format [formatId] (0 for a size of no format). This screen closes once the editor is started.
 */
fun Activity.resizeProject(project: Project, page: Int, width: Float, height: Float, unit: String, formatId: Long) {
    val size = JSONObject().put("width", width.toString().toDouble()).put("height", height.toString().toDouble()).put("unit", unit)
    if (formatId != 0L) size.put("format", formatId)
    val intent = intentFor<DesignEditorActivity>(
        "argProject" to project.serialize(),
        "argEditorCurrentPage" to page,
        "argOnEditorLoadedJsStringToRun" to "AppBridge.design.set('size', $size);"
    ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    startActivity(intent)
    finish()
}
