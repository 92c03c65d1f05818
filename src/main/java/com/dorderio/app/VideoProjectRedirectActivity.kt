/*
 * Routes a file the user picked or shared into the video editor: either hands it to the
 * add-to-video screen, opens an existing project that already uses it, or builds a new project
 * from it. The Uri overload reduces its argument to a string and delegates to the String overload,
 * which loads the saved projects once and picks one of the three paths. Creating a project shows a
 * progress dialog. Dismissing that dialog finishes the activity, and that makes isPicking false,
 * so a project that completes afterwards is deleted rather than opened. Subclasses supply
 * isVideoOnly and isSlideshow.
 */
package com.dorderio.app

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.VideoRenderManager
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showDefaultError
import com.dorderio.businesscards.R
import com.dorderio.core.base.setString
import com.dorderio.core.util.Permissions
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchWithScope
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.startsWithHttp
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

abstract class VideoProjectRedirectActivity : FileHandlerActivity() {

    abstract val isVideoOnly: Boolean
    abstract val isSlideshow: Boolean

    override val layoutId: Int
        get() = R.layout.activity_container_no_toolbar

    /**
     * Slideshows need the images permission; everything else needs the video permission.
     */
    override val targetPath
        get() = if (isSlideshow) Permissions.MediaPermissions.imagesPermission else Permissions.MediaPermissions.videoPermission

    /**
     * When true, the add-to-video screen is launched even with no saved projects, and
     * forceSkipCheck is passed to it.
     */
    open val forceAdd: Boolean = false

    /**
     * Whether the user still waits for the picked file to open; once the activity is finishing
     * (the progress dialog was dismissed), a project made from it is dropped again.
     */
    val isPicking: Boolean
        get() = !isFinishing && !isDestroyed

    /**
     * Web URLs are kept whole and other URIs are reduced to their path. A null uri stays null,
     * which leads to the missing-file toast.
     */
    fun handleUri(
        uri: Uri?,
        originalPath: String? = null
    ) {
        handleUri(
            uri = if (uri?.toString()?.startsWithHttp == true) uri.toString() else uri?.path,
            originalPath = originalPath
        )
    }

    fun handleUri(
        uri: String?,
        confirmedExtension: String? = null,
        originalPath: String? = null
    ) {
        // Loaded once here and reused both for the add-to-video decision and for the matching
        // passes below.
        val projects = VideoProject.loadProjects()

        // The original path is stored under a key built from the local path so it can be looked up
        // later; web URLs are never stored.
        if (
            uri != null &&
            originalPath != null &&
            !uri.startsWithHttp
        )
            prefs.setString("prefsKeyOriginalPathForPath_$uri", originalPath)

        if (uri == null) {
            showToastRes(R.string.the_selected_file_seems_to_be_missing)

            finish()
        } else if (
            intent.action != Intent.ACTION_VIEW && intent.action != Intent.ACTION_EDIT &&
            (projects.isNotEmpty() || forceAdd)
        ) {
            // Reached only when the intent is neither VIEW nor EDIT and there is at least one
            // project or forceAdd is set. Insertion at the beginning is allowed only when there
            // are no projects, which means only in the forceAdd case.
            RedirectTarget.ADD_TO_VIDEO.launch(this, RedirectTarget.AddToVideoArgs(
                path = uri,
                confirmedExtension = confirmedExtension,
                isSlideshow = isSlideshow,
                isVideoOnly = isVideoOnly,
                forceSkipCheck = forceAdd,
                allowInsertAtBeginning = projects.isEmpty()
            )) {
                finish()
            }
        } else
            lifecycleScope.launchWithScope {
                // Takes the last path segment, so "/storage/a/clip.mp4" gives "clip.mp4". The
                // original path is preferred over uri when it is present.
                val name = (originalPath ?: uri).substringAfterLast(File.separatorChar)

                var part: VideoPart? = null

                // Match by assembled output file first, then by part url, then by file name only
                val existingProject: VideoProject? = withContext(ioDispatcher) {
                    for (p in projects)
                        if (VideoRenderManager.outputVariants.values.any { p.getAssembledVideoFile(this@VideoProjectRedirectActivity, it).fileToUri().path == uri })
                            return@withContext p

                    for (p in projects)
                        // The also block sets part on every iteration, null included. When a pass
                        // returns, part is the matched part. If all part passes run through, part
                        // ends up null, so the file-based passes return with no part.
                        p.getFirstPlayablePart()?.takeIf { it.url == uri || it.url == originalPath }.also { part = it }?.let { return@withContext p }

                    for (p in projects)
                        p.getPlayableParts().find { it.url == uri || it.url == originalPath }.also { part = it }?.let { return@withContext p }

                    for (p in projects)
                        // Only the default assembled file is compared, and only by file name.
                        if (p.getAssembledVideoFile(this@VideoProjectRedirectActivity).name == name)
                            return@withContext p

                    for (p in projects)
                        p.getFirstPlayablePart()?.takeIf { it.url?.substringAfterLast(File.separatorChar) == name }.also { part = it }?.let { return@withContext p }

                    for (p in projects)
                        p.getPlayableParts().find { it.url?.substringAfterLast(File.separatorChar) == name }.also { part = it }?.let { return@withContext p }

                    null
                }

                // True while the dialog opened by onDownloading is showing, so onDone can swap its
                // dismiss listener for a plain finish.
                var showingDialog = false

                if (existingProject != null) {
                    // The part id is the matched part's index in the project's parts list, as a
                    // string, or null when no part matched.
                    RedirectTarget.OPEN_VIDEO.openTarget(
                        context = this@VideoProjectRedirectActivity,
                        projectId = existingProject.id,
                        partId = part?.let { existingProject.parts.indexOf(it).toString() },
                        finishAction = { finish() }
                    )
                } else {
                    VideoProject.createFromUri(
                        context = this@VideoProjectRedirectActivity,
                        path = uri,
                        isSlideshow = isSlideshow,
                        isVideoOnly = isVideoOnly,
                        onDownloading = { call ->
                            showingDialog = true

                            progressDialog?.setOnDismissListener(null)
                            hideProgress()

                            showProgress(
                                message = R.string.this_may_take_a_while,
                                title = if (call != null) R.string.downloading_file else R.string.processing
                            )

                            progressDialog?.setOnDismissListener {
                                // The user dismissed the dialog. The listener cancels the
                                // download, or releases MediaHelper when there is no call, and
                                // then finishes.
                                showingDialog = false

                                call?.cancel() ?: MediaHelper.release()

                                finish()
                            }
                        },
                        onDone = { project, e ->
                            if (showingDialog)
                                progressDialog?.setOnDismissListener { finish() }

                            if (project != null) BusEvent("cmdAddVideoProject", project).postDelayed()

                            if (isPicking)
                                when {
                                    // Opening the new project returns early and skips the trailing
                                    // finish(); finishAction finishes the activity instead.
                                    project != null -> {
                                        RedirectTarget.OPEN_VIDEO.openTarget(
                                            context = this@VideoProjectRedirectActivity,
                                            projectId = project.id,
                                            finishAction = { finish() }
                                        )
                                        return@createFromUri
                                    }

                                    // I/O failures are reported as a missing file and other errors
                                    // as a generic error. With no project and no error, the
                                    // request is treated as cancelled.
                                    e is IOException -> showToastRes(R.string.the_selected_file_seems_to_be_missing)
                                    e != null -> showDefaultError()
                                    else -> showToastRes(R.string.request_cancelled)
                                }
                            else
                                project?.delete(this@VideoProjectRedirectActivity)

                            finish()
                        }
                    )
                }
            }
    }

}
