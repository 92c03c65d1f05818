package com.dorderio.app.utilities

import android.net.Uri
import android.view.View
import android.widget.VideoView
import com.dorderio.app.model.Size
import com.dorderio.core.util.warn
import java.lang.ref.WeakReference

/**
 * Plays videos from a URL in list items. Media3's ExoPlayer is used when the build includes it;
 * otherwise the items hold the platform [VideoView], which streams the video itself.
 */
object VideoPlayback {

    /** The player still fetching the start of its video, which [cancelDownload] stops. */
    private var preparing: WeakReference<VideoView>? = null

    fun isExoPlayerAvailable(): Boolean = try {
        Class.forName("androidx.media3.exoplayer.ExoPlayer")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /**
     * Streams [url] into [playerView] and starts it; [onPrepared] gets the video's size once it is
     * known (null when the player cannot tell), [onError] runs when the video cannot be played.
     */
    fun play(playerView: View, url: String?, onError: () -> Unit, onPrepared: (Size?) -> Unit) {
        val videoView = playerView as? VideoView
        if (videoView == null || url.isNullOrEmpty()) {
            onError()
            return
        }

        preparing = WeakReference(videoView)
        videoView.setOnPreparedListener { player ->
            if (preparing?.get() === videoView) preparing = null
            player.isLooping = true
            onPrepared(if (player.videoWidth > 0 && player.videoHeight > 0) Size(player.videoWidth.toFloat(), player.videoHeight.toFloat()) else null)
            videoView.start()
        }
        videoView.setOnErrorListener { _, what, extra ->
            if (preparing?.get() === videoView) preparing = null
            warn("Video playback failed ($what, $extra): $url")
            onError()
            true
        }
        videoView.setVideoURI(Uri.parse(url))
    }

    /** Stops [playerView]; true when it was a player this class plays in. */
    fun stop(playerView: View): Boolean {
        val videoView = playerView as? VideoView ?: return false
        if (preparing?.get() === videoView) preparing = null
        videoView.stopPlayback()
        return true
    }

    fun cancelDownload() {
        preparing?.get()?.stopPlayback()
        preparing = null
    }
}
