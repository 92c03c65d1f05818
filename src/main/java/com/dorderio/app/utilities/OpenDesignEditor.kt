/*
 * Starts the design editor for a project from any fragment, passing project, folder, preview and
 * license data as intent extras, and dismisses the fragment afterwards if it is a dialog.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.intentWith
import com.dorderio.core.util.toJsonString

fun Fragment.openDesignEditor(
    projectId: String?,
    project: Project?,
    folderId: Long,
    isPushedFromBackRemover: Boolean,
    previewImageUrl: String?,
    licenseable: Licenseable,
    previewImageSize: Size?
): Unit? {
    // A delayed editor-destroy event is posted on the bus before the new editor starts.
    BusEvent("cmdDestroyEditor").postDelayed()

    // The project id falls back to project.id, and the preview URL falls back to fileUrl only when
    // licenseable is Media. The blank size comes from this fragment's own arguments.
    intentWith<DesignEditorActivity>(
        "argProjectId" to (projectId ?: project?.id),
        "argProject" to project?.toJson(),
        "argFolderId" to folderId,
        "argBackRemoverFlow" to isPushedFromBackRemover,
        "argPreviewUrl" to (previewImageUrl ?: (licenseable as? Media)?.fileUrl),
        "argPreviewBlankSize" to arguments?.getJsonExtra<Size>("argPreviewBlankSize")?.toJsonString(),
        "argPreviewRealSize" to previewImageSize.toJsonString(),
        "argLicenseable" to licenseable.toJsonString()
    )?.let {
        startActivity(it)
    }

    // A dialog that opened the editor closes itself
    return (this as? DialogFragment)?.dismiss()
}
