/*
 * Redirects to a folder whose target joins id and name with a colon, e.g. "42:Drafts".
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.ProjectFolder

fun openFolderRedirect(context: Context, folderId: Long, folder: ProjectFolder) {
    RedirectTarget.OPEN_FOLDER.redirect(context, "$folderId:${folder.folderName}", "auto_create")
}
