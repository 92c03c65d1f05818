/*
 * Declares a media service and a companion that forwards every call to one optional implementation
 * taken from EditorHolder. When that implementation is absent, calls with a nullable result return
 * null and other calls do nothing. The two metadata getters throw UnsupportedOperationException
 * instead, and resetVideoView falls back to a plain VideoView.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.VideoView
import androidx.fragment.app.Fragment
import app.pdf.EditorHolder
import kotlin.Function0 as ViewProvider
import com.dorderio.app.model.Size
import com.dorderio.core.util.AudioProvider
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.resetPlayback
import java.io.File

interface MediaHelper {
    companion object {
        /** Null when media support isn't available. */
        val implementation: MediaHelper? = EditorHolder.editor

        fun resolvePath(path: String): String? = implementation?.resolvePath(path)

        /**
         * When only a fragment is passed, context defaults to its activity, which can be null. The
         * Context extension passes context with no fragment.
         */
        fun createIntent(
            fragment: Fragment? = null,
            context: Context? = fragment?.activity,
            vararg params: Pair<String, Any?>
        ): Intent? = implementation?.createIntent(fragment, context, *params)

        fun release() {
            implementation?.release()
        }

        fun getAccurateVideoFrame(path: String, timeMs: Long, rootFolder: File? = null): File? =
            implementation?.getAccurateVideoFrame(path, timeMs, rootFolder)

        /**
         * The implementation returns a non-null value, so the throw happens only when there is no
         * implementation.
         */
        fun getAudioMetadataOrThrow(
            path: String,
            metadataRetriever: MediaMetadataRetriever? = null
        ): AudioProvider.AudioMetadata =
            implementation?.getAudioMetadataOrThrow(path, metadataRetriever) ?: throw UnsupportedOperationException()

        val isAvailable: Boolean get() = implementation != null

        /** Webm previews, landscape ones too, play through the implementation; without one a plain VideoView is used. */
        val isLandscapeWebmSupported: Boolean get() = isAvailable

        fun getMetadataOrThrow(
            path: String,
            metadataRetriever: MediaMetadataRetriever? = null
        ): VideoProvider.Companion.VideoMetadata =
            implementation?.getMetadataOrThrow(path, metadataRetriever) ?: throw UnsupportedOperationException()

        fun initialize() {
            implementation?.init()
        }

        /**
         * Without an implementation nothing runs, so neither onError nor onPrepared is called.
         */
        fun playVideo(
            view: View,
            url: String?,
            useController: Boolean = true,
            onError: ViewProvider<Unit>,
            onPrepared: (Size?) -> Unit
        ) {
            implementation?.playVideo(view, url, useController, onError, onPrepared)
        }

        fun launchPlayer(context: Context, vararg params: Pair<String, Any?>) {
            implementation?.launchPlayer(context, *params)
        }

        /** Falls back to resetting a plain [VideoView] when no implementation is available. */
        fun resetVideoView(view: View): Unit? =
            implementation?.resetVideoView(view) ?: (view as? VideoView)?.resetPlayback()
    }

    /**
     * The default does nothing, so only implementations that need setup override it; initialize()
     * reaches it.
     */
    fun init() {}

    fun release()

    fun resolvePath(path: String): String?

    fun playVideo(
        view: View,
        url: String?,
        useController: Boolean,
        onError: ViewProvider<Unit>,
        onPrepared: (Size?) -> Unit
    )

    fun createIntent(fragment: Fragment?, context: Context?, vararg params: Pair<String, Any?>): Intent?

    fun getMetadataOrThrow(
        path: String,
        metadataRetriever: MediaMetadataRetriever? = null
    ): VideoProvider.Companion.VideoMetadata

    fun getAudioMetadataOrThrow(
        path: String,
        metadataRetriever: MediaMetadataRetriever? = null
    ): AudioProvider.AudioMetadata

    /**
     * This returns Unit, which keeps the companion's elvis fallback from running whenever an
     * implementation exists.
     */
    fun resetVideoView(view: View)

    fun launchPlayer(context: Context, vararg params: Pair<String, Any?>)

    fun getAccurateVideoFrame(path: String, timeMs: Long, rootFolder: File? = null): File?
}
