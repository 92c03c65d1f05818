/*
 * Opens the editor for a brand kit video. It first looks for a file path previously saved in user
 * prefs for this URL, and if a saved video project uses that file, it opens that project on the UI
 * dispatcher. Otherwise it asks VideoProject.create to build a new project from the URL, showing a
 * progress dialog the user can dismiss to cancel. The result callback then opens the editor or
 * shows a toast that depends on the failure.
 */
package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.model.BrandKitVideo
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getString
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.uiDispatcher
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.withContext

suspend fun BrandKitVideos.edit(
    url: String,
    thisEdit: BrandKitVideo
) {
    val path = userPrefs().getString("prefsKeyPdfFilePathForUrl_$url")

    if (path.isNotEmpty()) {
        // Reuse an existing project built from the file previously downloaded for this URL
        val allProjects = VideoProject.loadProjects()
        // Projects whose assembled file or first part matches the path are preferred; a match on
        // any later part is tried only after that. If the fragment has no activity, the first
        // search matches nothing.
        val project = allProjects.firstOrNull { p ->
            p.getAssembledVideoFile(activity ?: return@firstOrNull false).path == path || p.parts.firstOrNull()?.path == path
        } ?: allProjects.firstOrNull { p ->
            p.parts.any { it.path == path }
        }

        if (project != null) {
            withContext(uiDispatcher()) {
                openProjectEditor(project, thisEdit.folderId)
            }
            return
        }
    }

    // The folder id is captured now and the fragment is reached only through a weak reference, so
    // the callback does nothing once the fragment has been collected.
    val fid = folderId
    val f = WeakReference(this)

    f.get()?.setMainProgressVisibility(View.VISIBLE)

    var progVisible = true
    activity?.let { a ->
        VideoProject.create(
            a,
            url,
            name = thisEdit.name,
            onHeavyProcessing = { call ->
                progVisible = true
                showProgress(R.string.this_may_take_a_while, R.string.downloading_file)
                progressDialog?.setOnDismissListener {
                    // When the user dismisses the dialog, the running call is cancelled; if there
                    // is no call, MediaHelper is released instead.
                    progVisible = false
                    call?.cancel() ?: MediaHelper.release()
                }
            },
            callback = { project, t ->
                f.get()?.let { f ->
                    if (progVisible) {
                        // The listener is cleared first so that closing the dialog from code is
                        // not treated as a user cancellation.
                        f.progressDialog?.setOnDismissListener(null)
                        f.dismissProgressDialog()
                    }
                    f.setMainProgressVisibility(View.GONE)

                    if (project != null)
                        f.openProjectEditor(project, fid)
                    else when {
                        t is IOException -> f.activity.showToastRes(R.string.the_selected_file_seems_to_be_missing)
                        t != null -> f.activity.showGenericError()
                        else -> f.activity.showToastRes(R.string.request_cancelled)
                    }
                }
            }
        )
    }
}
