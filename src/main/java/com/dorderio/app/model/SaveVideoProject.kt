package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.widget.VideoAction
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.runOnUi
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString

/**
 * Saves the video project. The result is either uploaded to the Brand Kit, published to YouTube,
 * or the player is opened with the export arguments.
 */
suspend fun VideoProject.saveVideoProject(
    c: WeakRefHolder<Context>,
    contextToAddResult: BrandKitContext?,
    publishToYouTube: Boolean,
    project: VideoProject,
    andShare: Boolean,
    assetsFolderToAddResult: Long,
    useInEditorAfterUploadToBrandKit: Boolean
) {
    // A null requiredExtension skips the codec check below, so any up-to-date assembled file
    // counts as reusable.
    // Brand Kit uploads and YouTube publishing need an MP4; the player takes the project's own format
    val requiredExtension = if (contextToAddResult != null || publishToYouTube) "mp4" else null
    val extension = requiredExtension ?: project.assembledFileExtension
    // Every lookup of the context returns early, silently dropping the save, once the context has
    // been released.
    val assembledVideoFile = project.getAssembledVideoFile(c.weakRef.get() ?: return, extension)
    // With a required extension the file is only reusable if its codec is known and neither MPEG nor HEVC
    val upToDate = project.assembledVideoFileIsUpToDateWithChanges(c.weakRef.get() ?: return, extension)
        && (requiredExtension == null || VideoProvider.getMetadata(assembledVideoFile.path)?.let {
            val vc = it.codec
            vc?.isNotEmpty() == true && !vc.contains("mpeg", true)
                && !vc.contains("hevc", true)
        } == true
    )

    // Direct upload or publishing needs a reusable file or an untouched single video; otherwise
    // the player is opened.
    if ((contextToAddResult != null || publishToYouTube) && (upToDate || project.canShareOriginalVideo())) {
        if (contextToAddResult != null) {
            // Not up to date here implies a single unmodified video, so the first playable part is
            // expected to exist.
            val item = if (upToDate) project.getAssembledVideoFile(c.weakRef.get() ?: return, extension).path
            else project.getFirstPlayablePart()!!.path
            runOnUi(c) { c ->
                c.startServiceCompat(
                    createIntent(c, VideoUploadService::class.java,
                        "item" to item,
                        "argBrandKitContext" to contextToAddResult.ordinal,
                        "argUseInEditorAfterUploadToBrandKit" to useInEditorAfterUploadToBrandKit,
                        "argFolderId" to assetsFolderToAddResult,
                        "argVideoAssemblySkipped" to true
                    ).setData(null)
                )
            }
        } else {
            val media = Media(Media.typeLocalUrl)

            // This branch checks the single-video case first and prefers the original part even
            // when the assembled file is up to date.
            if (project.canShareOriginalVideo())
                media.fileUrl = project.getFirstPlayablePart()?.path
            else
                media.fileUrl = project.getAssembledVideoFile(c.weakRef.get() ?: return, extension).path

            runOnUi(c) {
                BusEvent("cmdPublishToYouTube", media = media).post()
            }
        }
    } else {
        // Passes -1 when there is no Brand Kit context.
        runOnUi(c) { c ->
            MediaHelper.launchPlayer(
                c,
                "argProject" to project.toJsonString(),
                "argExportFlow" to andShare,
                "argFolderId" to assetsFolderToAddResult,
                "argBrandKitContext" to (contextToAddResult?.ordinal ?: -1),
                "argUseInEditorAfterUploadToBrandKit" to useInEditorAfterUploadToBrandKit,
                "argYouTube" to publishToYouTube
            )
        }
    }
}
