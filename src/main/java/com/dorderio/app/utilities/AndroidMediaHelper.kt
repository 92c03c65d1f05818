package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.MediaController
import android.widget.VideoView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.VideoUploadService
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.AudioProvider
import com.dorderio.core.util.MediaProvider
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.resetPlayback
import com.dorderio.core.util.scope
import com.dorderio.core.util.shareFile
import com.dorderio.core.util.startServiceCompat
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import videorenderer.VideoRenderer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The [MediaHelper] the app hands out (app.pdf.EditorHolder.editor): media are read through the platform's
 * MediaMetadataRetriever and played in a VideoView; the player's export joins a project's parts into its video file
 * with [VideoRenderer] and hands the file on as a saved project's video is handed on.
 */
object AndroidMediaHelper : MediaHelper {

    /** The export running, which [release] stops. */
    private var rendering: Job? = null

    override fun release() {
        rendering?.cancel()
        rendering = null
    }

    /** The local file [path] (a path or a file address) names, when it exists. */
    override fun resolvePath(path: String): String? = (Uri.parse(path).path ?: path).takeIf { File(it).exists() }

    override fun playVideo(view: View, url: String?, useController: Boolean, onError: () -> Unit, onPrepared: (Size?) -> Unit) {
        val video = view as? VideoView
        if (video == null || url == null)
            return onError()

        if (useController)
            video.setMediaController(MediaController(video.context).apply { setAnchorView(video) })
        video.setOnErrorListener { _, _, _ -> onError(); true }
        video.setOnPreparedListener { player ->
            onPrepared(Size(player.videoWidth, player.videoHeight).takeIf { player.videoWidth > 0 && player.videoHeight > 0 })
            video.start()
        }
        video.setVideoURI(Uri.parse(url))
    }

    /** The video editor on the project the params name: its parts, as a video project opens (RedirectTarget.OPEN_VIDEO). */
    override fun createIntent(fragment: Fragment?, context: Context?, vararg params: Pair<String, Any?>): Intent? =
        context?.let { Screen.VIDEO_PART_ORDER.toIntent().setClass(it, ContainerActivity::class.java).putExtra("item", bundleOf(*params)) }

    override fun getMetadataOrThrow(path: String, metadataRetriever: MediaMetadataRetriever?): VideoProvider.Companion.VideoMetadata =
        VideoProvider.getMetadataFromFile(File(path), metadataRetriever)

    override fun getAudioMetadataOrThrow(path: String, metadataRetriever: MediaMetadataRetriever?): AudioProvider.AudioMetadata =
        AudioProvider.getMetadataFromFile(File(path), metadataRetriever)

    override fun resetVideoView(view: View) {
        (view as? VideoView)?.resetPlayback()
    }

    /**
     * The player with a project's export arguments (SaveVideoProject): the project's video and image parts are joined
     * into its video file, unless that is up to date, which then goes to the brand kit's upload, to YouTube or is shared.
     */
    override fun launchPlayer(context: Context, vararg params: Pair<String, Any?>) {
        val args = params.toMap()
        // Reversing one part (argReverse) turns a clip around, which the renderer does not do.
        if (args["argReverse"] == true)
            return
        val project = (args["argProject"] as? String)?.fromJson(object : TypeToken<VideoProject>() {}) ?: return
        val brandKitContext = (args["argBrandKitContext"] as? Int)?.takeIf { it > -1 }
        val youTube = args["argYouTube"] == true
        // Brand kit uploads and YouTube publishing take an MP4, as the save asks
        val extension = if (brandKitContext != null || youTube) "mp4" else project.assembledFileExtension

        rendering = context.scope.launch(ioDispatcher) {
            val output = project.getAssembledVideoFile(context, extension)
            if (!project.assembledVideoFileIsUpToDateWithChanges(context, extension))
                VideoRenderer.render(project.getVideoAndImageParts().mapNotNull { it.file }, output)

            withContext(mainDispatcher) {
                when {
                    brandKitContext != null -> context.startServiceCompat(
                        createIntent(context, VideoUploadService::class.java,
                            "item" to output.path,
                            "argBrandKitContext" to brandKitContext,
                            "argUseInEditorAfterUploadToBrandKit" to args["argUseInEditorAfterUploadToBrandKit"],
                            "argFolderId" to args["argFolderId"]
                        ).setData(null)
                    )
                    youTube -> BusEvent("cmdPublishToYouTube", media = Media(Media.typeLocalUrl).apply { fileUrl = output.path }).post()
                    args["argExportFlow"] == true -> context.shareFile(output)
                }
            }
        }
    }

    override fun getAccurateVideoFrame(path: String, timeMs: Long, rootFolder: File?): File? {
        val frame = synchronized(MediaProvider.lock) {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(path)
                    getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(timeMs), MediaMetadataRetriever.OPTION_CLOSEST)
                } finally {
                    release()
                }
            }
        } ?: return null

        return File(VideoProvider.getThumbnailDirectory(path, rootFolder), "${timeMs}_closest.jpg").apply {
            outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }
}
