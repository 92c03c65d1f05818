package com.dorderio.core.view

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.widget.VideoView
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException

/**
 * [VideoView] that re-attaches its private prepared listener to the underlying [MediaPlayer] whenever the surface
 * is created, the view is resumed or a new video URI is set.
 */
open class FixedVideoView : VideoView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        // Reads the VideoView's own surface callback so it can be wrapped; if reflection fails no
        // wrapper is added.
        val shCallback = getPrivateField("mSHCallback", SurfaceHolder.Callback::class.java)
        if (shCallback != null) {
            // Replaces the original callback; the wrapper forwards to it and then
            // re-hooks the prepared listener.
            holder.removeCallback(shCallback)
            holder.addCallback(SurfaceCallbackWrapper(shCallback, this))
        }
    }

    class SurfaceCallbackWrapper(
        private val callback: SurfaceHolder.Callback,
        private val view: FixedVideoView
    ) : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = callback.surfaceChanged(holder, format, width, height)
        override fun surfaceDestroyed(holder: SurfaceHolder) = callback.surfaceDestroyed(holder)
        override fun surfaceCreated(holder: SurfaceHolder) {
            callback.surfaceCreated(holder)
            // Hook the prepared listener up again once the surface exists
            view.hookPreparedListener()
        }
    }

    /**
     * Reflection failures are logged and yield null; cancellation is rethrown so coroutine
     * cancellation still propagates.
     */
    fun <T> getPrivateField(varName: String, clazz: Class<T>): T? = runCatching {
        val f = VideoView::class.java.getDeclaredField(varName).apply { isAccessible = true }
        // Accessibility is reset after reading so the field is only opened for this one read.
        val obj = f.get(this).also { f.isAccessible = false }
        clazz.cast(obj)
    }.onFailure {
        if (it is CancellationException) throw it
        logThrowable(5, it)
    }.getOrNull()

    /**
     * Replaces the player's prepared listener with one that forwards to the VideoView's own
     * listener and logs instead of crashing if it throws.
     */
    private fun hookPreparedListener() {
        val player = getPrivateField("mMediaPlayer", MediaPlayer::class.java)

        val listener = getPrivateField("mPreparedListener", MediaPlayer.OnPreparedListener::class.java)

        // Before a player exists there is nothing to hook, so this is retried on surface creation,
        // resume and new URI.
        if (listener != null && player != null) {
            player.setOnPreparedListener {
                try {
                    it.videoWidth // Fails if the player isn't ready yet
                    listener.onPrepared(it)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                }
            }
        }
    }

    override fun resume() {
        super.resume()
        hookPreparedListener()
    }

    override fun setVideoURI(uri: Uri?, headers: MutableMap<String, String>?) {
        // The superclass creates a new player for a new URI, so the listener must be hooked again
        // after it.
        super.setVideoURI(uri, headers)
        hookPreparedListener()
    }
}
