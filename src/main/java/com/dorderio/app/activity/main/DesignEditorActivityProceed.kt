/*
 * Decides what happens to a video or GIF picked in the design editor, and runs the steps that
 * follow. proceedWithVideo does one of three things: it passes the uri to VideoProject.create,
 * starts VideoUploadService directly, or launches or advertises the Dorderio app for GIFs. The two
 * VideoProject.create callbacks first show progress and then finish in onUploadError.
 * onUploadError uses the same YouTube, brand kit and permission checks to pick one of three
 * edit-or-add dialogs. Each dialog either opens the editor with the project id or saves the
 * project. showUploadProgress and onUploadError share progressDialog: the first sets a dismiss
 * listener and the second clears it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.createContextIntent
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isBrandKitEnabled
import com.dorderio.app.utilities.isVideoEditorEnabled
import com.dorderio.app.utilities.launchApp
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.selectBrandKitContext
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.uploadVideoToYouTube
import com.dorderio.businesscards.R
import com.dorderio.core.base.findActivity
import com.dorderio.core.util.createAlertDialog
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToast
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toKey
import okhttp3.Call
import java.io.IOException

/**
 * Routes a picked video: into the video editor when it is enabled, otherwise straight to a
 * YouTube, brand kit or user assets upload, and GIFs to the Dorderio app. A null uri means the
 * file could not be resolved.
 */
suspend fun DesignEditorActivity.proceedWithVideo(uri: String?, replacingYouTubeVideo: Boolean, isGif: Boolean, video: Media) {
    // A missing uri ends the flow before any YouTube, editor or upload check runs.
    if (uri == null) {
        showToast(R.string.the_selected_file_seems_to_be_missing)

        return
    }

    // Replacing a YouTube video needs the YouTube app to be installed
    if (replacingYouTubeVideo && !App.YOUTUBE.isInstalled(this)) {
        openAppInStore(App.YOUTUBE.packageName())
        return
    }

    // The editor handles every video that is not a YouTube replacement. It also handles a
    // replacement that is a GIF, a local file or an asset. For example, replacing a YouTube video
    // with a media item of any other type skips this branch and reaches uploadVideoToYouTube.
    if (isVideoEditorEnabled() && (!replacingYouTubeVideo || isGif || video.type == Media.typeLocalUrl || video.type == Media.typeAsset)) {
        showProgress(R.string.processing)

        // The first callback receives the download request, or null while processing. The second
        // receives either a finished project or an error, and both outcomes go to onUploadError.
        VideoProject.create(
            this, uri, false, isGif, video.assetName,
            { showUploadProgress(it) },
            { videoProject, error -> onUploadError(replacingYouTubeVideo, videoProject, error) }
        )
        return
    }

    // Without the editor, videos are checked in this order: YouTube replacement, then the brand
    // kit picker (needs brand kit and assets_manage), then user assets. A GIF never uploads here.
    if (!isGif && replacingYouTubeVideo) {
        uploadVideoToYouTube(video)
    } else if (!isGif && isBrandKitEnabled() && hasPermission("assets_manage")) {
        selectBrandKitContext(true, BrandKitContext.defaultContext()) {
            startVideoUpload(uri, it)
        }
    } else if (!isGif) {
        startVideoUpload(uri, BrandKitContext.EDITOR_USER_ASSETS)
    } else if (App.DORDERIO.isInstalled(this) || App.DORDERIO_PRO.isInstalled(this)) {
        // GIFs are handed over to the installed Dorderio app
        findActivity()?.let {
            // When both apps are installed, the Pro app is launched.
            it.launchApp(
                if (App.DORDERIO_PRO.isInstalled(this)) App.DORDERIO_PRO else App.DORDERIO,
                RedirectTarget.ADD_VIDEO.toKey() + "?type=ADD_EXTRA"
            )
        }
    } else {
        // With neither app installed, a dialog offers the Dorderio store page.
        createAlertDialog(R.string.save_gifs_and_export_videos_as_gif) {
            positiveButton(R.string.get_dorderio_for_free) {
                openGifEditing()
            }
            setCancelButton { }
        }.showAlert()
    }
}

private fun DesignEditorActivity.startVideoUpload(uri: String, context: BrandKitContext) {
    // The brand kit context is sent as its enum ordinal, so the service must read it back using
    // the same enum order. The file travels only in the "item" extra, and the intent carries no
    // data uri.
    startServiceCompat(
        createIntent(
            VideoUploadService::class.java,
            "item" to uri,
            "argBrandKitContext" to context.ordinal,
            "argUseInEditorAfterUploadToBrandKit" to true,
            "argVideoAssemblySkipped" to true
        ).setData(null)
    )
}

private fun DesignEditorActivity.showUploadProgress(request: Call?) {
    showProgress(
        R.string.this_may_take_a_while,
        if (request != null) R.string.downloading_file else R.string.processing
    )
    // Dismissing the progress dialog stops the work: it cancels the download when there is a
    // request, and otherwise releases MediaHelper.
    progressDialog?.setOnDismissListener {
        if (request != null)
            request.cancel()
        else
            MediaHelper.release()
    }
}

private fun DesignEditorActivity.onUploadError(replacingYouTubeVideo: Boolean, videoProject: VideoProject?, error: Throwable?) {
    // The listener is cleared before hiding, so that hiding the progress here cannot trigger the
    // cancel-or-release listener set in showUploadProgress.
    progressDialog?.setOnDismissListener(null)
    hideProgress()

    // A non-null project means processing succeeded. Without one, an IOException means the file is
    // missing, other errors get the generic message, and no error at all counts as a cancelled
    // request.
    if (videoProject != null && replacingYouTubeVideo)
        showYouTubeDialog(videoProject)
    else if (videoProject != null && isBrandKitEnabled() && hasPermission("assets_manage"))
        selectBrandKitContext(true, BrandKitContext.defaultContext()) { showBrandKitDialog(videoProject, it) }
    else if (videoProject != null)
        showEditOrAddDialog(videoProject)
    else if (error is IOException)
        showToast(R.string.the_selected_file_seems_to_be_missing)
    else if (error != null)
        findActivity().showGenericError()
    else
        showToast(R.string.request_cancelled)
}

private fun DesignEditorActivity.showYouTubeDialog(videoProject: VideoProject) {
    createAlertDialog(R.string.edit_your_videos_for_free_using_our_video_editor) {
        positiveButton(R.string.edit) {
            openYouTubeEditor(videoProject)
        }
        negativeButton(R.string.add_video) {
            // Adding without editing saves the project and publishes it to YouTube.
            videoProject.save(this@showYouTubeDialog, true, useInEditorAfterUploadToBrandKit = true, publishToYouTube = true)
        }
    }.showAlert()
}

private fun DesignEditorActivity.showBrandKitDialog(videoProject: VideoProject, context: BrandKitContext) {
    createAlertDialog(R.string.edit_your_videos_for_free_using_our_video_editor) {
        positiveButton(R.string.edit) {
            openBrandKitEditor(videoProject, context)
        }
        negativeButton(R.string.add_video) {
            videoProject.save(this@showBrandKitDialog, true, context, useInEditorAfterUploadToBrandKit = true)
        }
    }.showAlert()
}

private fun DesignEditorActivity.showEditOrAddDialog(videoProject: VideoProject) {
    createAlertDialog(R.string.edit_your_videos_for_free_using_our_video_editor) {
        positiveButton(R.string.edit) {
            openEditor(videoProject)
        }
        negativeButton(R.string.add_video) {
            videoProject.save(this@showEditOrAddDialog, true, BrandKitContext.EDITOR_USER_ASSETS, useInEditorAfterUploadToBrandKit = true)
        }
    }.showAlert()
}

private fun DesignEditorActivity.openYouTubeEditor(videoProject: VideoProject) {
    // createContextIntent can return null, and in that case no activity is started.
    createContextIntent(
        "argProjectId" to videoProject.id,
        "argYouTube" to true
    )?.let(::startActivity)
}

private fun DesignEditorActivity.openBrandKitEditor(videoProject: VideoProject, context: BrandKitContext) {
    createContextIntent(
        "argProjectId" to videoProject.id,
        "argBrandKitContext" to context.ordinal,
        "argUseInEditorAfterUploadToBrandKit" to true
    )?.let(::startActivity)
}

private fun DesignEditorActivity.openEditor(videoProject: VideoProject) {
    createContextIntent(
        "argProjectId" to videoProject.id,
        "argBrandKitContext" to BrandKitContext.EDITOR_USER_ASSETS.ordinal,
        "argUseInEditorAfterUploadToBrandKit" to true
    )?.let(::startActivity)
}

private fun DesignEditorActivity.openGifEditing() {
    findActivity()?.let {
        it.openAppInStore(App.DORDERIO.packageName(), "GIF editing")
    }
}
