/*
 * Adds auto-playing video previews to a list screen built on Recycler. Implementers supply each
 * item's preview URL, an optional fallback URL and a playingItems set, and in return get
 * lifecycle, scroll and detach hooks that start or stop playback. startPlayback walks the items
 * and asks each bound ViewHolder whether it may auto play; if so it calls play, which inflates a
 * preview layout over the cover image on first use and loads the video with MediaHelper or a
 * VideoView. The shared playingItems set marks which items are meant to be playing: play adds to
 * it, while stopPlayback and pausePreviews remove from it. Player callbacks check that set and the
 * holder's current position before revealing a video.
 */
package com.dorderio.app.fragments

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.annotation.CallSuper
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.awaitMediaSupport
import com.dorderio.app.utilities.hide
import com.dorderio.app.utilities.isVideoPlaybackSupported
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.isNightMode
import com.dorderio.core.base.luminance
import com.dorderio.core.base.runLater
import com.dorderio.core.base.systemUiColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.alignBottom
import com.dorderio.core.util.alignEnd
import com.dorderio.core.util.alignTop
import com.dorderio.core.util.asToolbarActivity
import com.dorderio.core.util.checkInternetConnection
import com.dorderio.core.util.inflate
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toUri
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.view.ProgressBar
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.absoluteValue

/**
 * Implementers must provide previewUrl and playingItems; every other member has a default built on
 * Recycler members such as items, recyclerView, scope and fragment.
 */
interface AnimatedPreview<T> : Recycler<T> {

    /**
     * Null means the item has no preview: bind then only stops playback, and stopPlayback keeps
     * the play button hidden.
     */
    val T.previewUrl: String?

    val T.previewUrlFallback: String?
        get() = null

    /**
     * Membership in playingItems, so an item counts as playing once play has registered it, even
     * before its video is ready.
     */
    val T.stillPlaying: Boolean
        get() = this in playingItems

    val T.baseViewHolder: RecyclerItemHolder<T>?
        get() {
            // Maps the item to its adapter position through getViewPosition. An item missing from
            // the list, a screen without a view, or an item with no holder at that position all
            // yield null, so callers skip the item.
            val index = items.indexOf(this)
            val position = if (index >= 0) getViewPosition(index) else -1
            return if (position >= 0 && !isFragmentInactive) {
                recyclerView.findViewHolderForAdapterPosition(position) as? RecyclerItemHolder<T>
            } else {
                null
            }
        }

    val T.animatedViewHolder: ViewHolder<T>?
        get() = baseViewHolder as? ViewHolder<T>

    fun T.onItemPreviewChanged() {}

    /**
     * Items that have been asked to play. Player callbacks check this set before revealing a
     * video, and an automatic play returns early for an item already in it.
     */
    val playingItems: MutableSet<T>

    fun isAutoPlayEnabled(): Boolean = isVideoPlaybackSupported()

    suspend fun preparePlayback() {
        awaitMediaSupport()
    }

    /**
     * Suspends until the list has been laid out; false when the screen has lost its view or no
     * layout pass comes within [LAYOUT_WAIT_MS].
     */
    suspend fun awaitLaidOut(): Boolean {
        if (isFragmentInactive) return false
        return withTimeoutOrNull(LAYOUT_WAIT_MS) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                onLaidOut { if (continuation.isActive) continuation.resume(true) }
            }
        } ?: false
    }

    /**
     * Runs on the UI dispatcher because it touches views. Each bound holder applies its own
     * config, visible-range and position checks. Passing automatic = true makes play return for
     * items already in playingItems, so repeated calls from scroll, resume and removal do not
     * restart running videos.
     */
    fun startPlayback() {
        scope.launchSafely(uiDispatcher, {
            items.forEachIndexed { position, item ->
                item.animatedViewHolder?.let { holder ->
                    if (holder.shouldAutoPlay(position)) holder.play(position, item, true)
                }
            }
        })
    }

    /**
     * Stops every listed item that still has a bound holder, then clears the whole set, so items
     * without a holder are dropped too.
     */
    fun pausePreviews() {
        playingItems.forEach { item ->
            item.animatedViewHolder?.stopPlayback(item)
        }
        playingItems.clear()
    }

    /** Stops the preview of the item at [position], which is about to be removed. */
    fun onItemRemoved(position: Int) {
        val item = items.getOrNull(position) ?: return
        item.animatedViewHolder?.stopPlayback(item)
        playingItems.remove(item)
    }

    override fun remove(position: Int): T? {
        val removed = super.remove(position)
        // Deferred so the adapter finishes the removal before visible holders are checked again.
        runLater { startPlayback() }
        return removed
    }

    override fun onResume() {
        try {
            // Waits for the list's next layout, tied to the fragment, so holders exist when
            // startPlayback looks for them. Cancellation is rethrown so coroutine cancellation
            // still propagates; other failures are only logged.
            recyclerView.onLaidOut(fragment) { startPlayback() }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(6, t)
        }
    }

    override fun onPause() {
        pausePreviews()
    }

    fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        if (isVisibleToUser) startPlayback() else pausePreviews()
    }

    fun onScreenShown() = startPlayback()

    fun onScreenHidden() = pausePreviews()

    /**
     * Each call adds another scroll listener, so this belongs once per created RecyclerView.
     */
    fun onRecyclerViewCreated() {
        // Resume auto play once scrolling settles
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) startPlayback()
            }
        })
    }

    /**
     * When a child with a preview player leaves the window, its player is hidden and reset and its
     * item leaves playingItems. A later automatic play then starts it again instead of returning
     * early. The play button is not updated here.
     */
    fun trackDetachedPreviews() {
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                if (stopPreview(view) && !isFragmentInactive) {
                    val holder = recyclerView.findContainingViewHolder(view) as? RecyclerItemHolder<T>
                    // Looks up the item by the holder's current position in the recycler's list;
                    // if either is missing, nothing is removed.
                    holder?.run { itemPosition?.let { recycler?.items?.getOrNull(it) } }?.let {
                        playingItems.remove(it)
                    }
                }
            }

            override fun onChildViewAttachedToWindow(view: View) {}
        })
    }

    /**
     * Reads the fetched config on the IO dispatcher. An animation object with
     * animated_preview_enabled set to false turns auto play off outright; otherwise either the
     * remote flag or auto_play_previews turns it on. For example, remote false with
     * auto_play_previews true gives true, and remote false with no animation object gives false.
     */
    private suspend fun shouldAutoPlay(): Boolean = withContext(ioDispatcher) {
        val animation = Dorderio.configRepository().fetchConfig().first?.optJSONObject("animation")
        if (animation != null && !animation.optBoolean("animated_preview_enabled", true)) {
            false
        } else {
            Firebase.remoteConfig.getBoolean("auto_play_animated_previews") ||
                animation?.optBoolean("auto_play_previews") == true
        }
    }

    /** Whether auto play may start regardless of the visible range: vertical lists on an active, unpaused screen. */
    private fun shouldIgnoreVisibleRange(): Boolean {
        // Any layout manager other than linear or staggered grid gives a null orientation, which
        // is treated like vertical.
        val orientation = (layoutManager as? LinearLayoutManager)?.orientation
            ?: (layoutManager as? StaggeredGridLayoutManager)?.orientation
        if (orientation == RecyclerView.HORIZONTAL) return false
        // A ScreenFragment must be both visible and resumed. Other fragments fall back to whether
        // the toolbar activity is resumed, and a missing answer counts as inactive.
        val active = (fragment as? ScreenFragment)?.let { it.isVisible && it.isResumed }
            ?: hostActivity?.asToolbarActivity()?.resumed
        return active == true
    }

    /** Hides and stops the preview player inside [view], returning whether it had one. */
    private fun stopPreview(view: View): Boolean {
        view.findViewById<View>(R.id.flVideoPlayer)?.isVisible = false
        return view.findViewById<View>(R.id.vv)?.let { MediaHelper.resetVideoView(it) } != null
    }

    abstract class ViewHolder<T>(
        recycler: AnimatedPreview<T>,
        v: View
    ) : RecyclerItemHolder<T>(recycler, v) {
        /**
         * Weak, so the holder does not keep the screen alive. Once it is collected, preview is
         * null and play, bind and stopPlayback skip their preview work.
         */
        val previewRef = WeakReference(recycler)
        val preview: AnimatedPreview<T>? get() = previewRef.get()

        val errorText: TextView? by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(R.id.tvError) as? TextView
        }

        val playButton: View? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bPlay) }
        /**
         * Falls back to ivLocked when ivCover is absent or not an ImageView. The preview layout is
         * later inserted right after this view.
         */
        val coverImage: ImageView = v.findViewById<View>(R.id.ivCover) as? ImageView ?: v.findViewById(R.id.ivLocked)

        val contentGroup: ViewGroup by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<ViewGroup>(R.id.vgContent)
        }

        /**
         * These three start as whatever the item layout already contains; play fills them from the
         * inflated preview layout when vv is missing.
         */
        var videoPlayerFrame: View? = v.findViewById(R.id.flVideoPlayer)
        var videoView: View? = v.findViewById(R.id.vv)
        var progressBar: View? = v.findViewById(R.id.progressBar)

        init {
            playButton?.setOnClickListener {
                // Reads the holder's position at click time, so a recycled holder plays the item
                // it now shows. The play is manual, so its errors are reported to the user.
                val position = itemPosition ?: return@setOnClickListener
                val item = this@ViewHolder.recycler?.items?.getOrNull(position) ?: return@setOnClickListener
                preview?.scope?.launch { play(position, item) }
            }
        }

        /**
         * Subclasses must call through: every bind either starts an automatic play or stops the
         * preview, which clears any video left from the item the holder showed before.
         */
        @CallSuper
        override fun bind(position: Int, item: T) {
            val animatedPreview = preview
            if (animatedPreview != null && with(animatedPreview) { item.previewUrl } != null) {
                animatedPreview.scope.launchSafely(uiDispatcher, {
                    if (shouldAutoPlay(position)) {
                        // Removed first so the automatic play does not return early for an item
                        // still marked as playing from an earlier bind of the same item.
                        animatedPreview.playingItems.remove(item)
                        play(position, item, true)
                    } else {
                        stopPlayback(item)
                    }
                })
            } else {
                stopPlayback(item)
            }
        }

        /**
         * True only when config allows auto play, the holder is still bound to position, and,
         * unless the visible range is ignored, the item's adapter position lies within the visible
         * range. For example, on a horizontal list with positions 3 to 7 visible, adapter position
         * 9 returns false.
         */
        suspend fun shouldAutoPlay(position: Int): Boolean {
            if (preview?.shouldAutoPlay() != true) return false
            val p = preview ?: return false

            if (!p.shouldIgnoreVisibleRange()) {
                val first = p.firstVisiblePosition
                val last = p.lastVisiblePosition
                val adapterPosition = p.getViewPosition(position)
                if (first > adapterPosition || adapterPosition > last) return false
            }

            return position == itemPosition
        }

        /**
         * Shared by manual taps and automatic starts. Setting automatic suppresses the progress
         * bar and the error messages.
         */
        suspend fun play(position: Int, item: T, automatic: Boolean = false) {
            val p = preview ?: return

            // An item already marked as playing is replayed only by a manual play; an automatic
            // one returns here.
            if (!with(p) { item.stillPlaying }) {
                // Registration is launched on the recycler's scope, so playingItems may gain the
                // item only after this method has moved on.
                recycler?.scope?.launch { p.playingItems.add(item) }
            } else if (automatic) {
                return
            }

            playButton?.isVisible = false
            errorText?.isVisible = false
            coverImage.isVisible = true

            // Find the preview layout or create it
            if (videoView == null) {
                // On the first play on this holder, the preview layout is inflated and cached in
                // the fields below; later plays only show the frame again.
                val vPreview = itemView.inflate(R.layout.animated_preview)
                // In a RelativeLayout the preview is pinned to the cover's four edges so it
                // occupies exactly the cover's area.
                if (contentGroup is RelativeLayout) {
                    val lp = RelativeLayout.LayoutParams(vPreview.layoutParams)
                    lp.addRule(RelativeLayout.ALIGN_START, R.id.ivCover)
                    lp.alignTop(R.id.ivCover)
                    lp.alignBottom(R.id.ivCover)
                    lp.alignEnd(R.id.ivCover)
                    vPreview.layoutParams = lp
                }
                val video = vPreview.findViewById<View>(R.id.vv)
                videoPlayerFrame = vPreview
                videoView = video
                progressBar = vPreview.findViewById(R.id.progressBar)
                val context = vPreview.context
                // On a light theme whose system UI color is within 0.2 luminance of black, the
                // progress bar is drawn white; a difference of 0.1, for instance, triggers it.
                if (!context.isNightMode && (vPreview.systemUiColor.luminance() - Color.BLACK.luminance()).absoluteValue < 0.2f)
                    (progressBar as? ProgressBar)?.setColor(Color.WHITE)

                // In this mode the preview layout's sticker and image views are hidden and only
                // the stretched video frame is used.
                if (MediaHelper.isLandscapeWebmSupported) {
                    // Stretch the video frame over the whole preview
                    vPreview.findViewById<View>(R.id.flVideoFrame).apply {
                        layoutParams.width = MATCH_PARENT
                        layoutParams.height = MATCH_PARENT
                    }
                    vPreview.findViewById<View>(R.id.stickerView).hide()
                    vPreview.findViewById<View>(R.id.ivImage).hide()
                }

                // Inserted just after the cover, so it draws above the cover within contentGroup.
                contentGroup.addView(vPreview, contentGroup.indexOfChild(coverImage) + 1)
            } else {
                videoPlayerFrame?.isVisible = true
            }

            progressBar?.isVisible = !automatic

            // Kept transparent until the player is ready, so the cover image shows through while
            // the video loads.
            videoView?.alpha = 0f

            // Both URLs are null when the screen is gone, so showVideo then receives no URL.
            val (url, fallback) = preview?.run { item.previewUrl to item.previewUrlFallback } ?: (null to null)

            // Final failure handler: it hides the spinner, reports an error only for manual plays,
            // and always ends with stopPlayback.
            val onFailure: () -> Unit = {
                progressBar?.isVisible = false
                if (!automatic) {
                    // The message depends on connectivity. When errorText exists, the message is
                    // shown inline and the cover is made invisible, which keeps its layout space.
                    recycler?.hostActivity.checkInternetConnection { online ->
                        val message = if (online) R.string.unable_open_file else R.string.please_check_your_connection
                        val error = errorText
                        if (error != null) {
                            error.setText(message)
                            coverImage.isInvisible = true
                        } else if ((recycler?.fragment as? ScreenFragment)?.let {
                                it.showSnackbar(message, backgroundColor = it.colorOf(R.color.error), actionTextId = android.R.string.ok)
                            } == null
                        ) {
                            recycler?.toolbarActivity?.let {
                                it.showSnackbarFromRes(message, color = it.colorOf(R.color.error))
                            }
                        }
                        errorText?.isVisible = true
                    }
                }
                stopPlayback(item)
            }

            // fallbackUrl only decides whether a player error is final and worth logging; the
            // actual retry happens in onError.
            fun showVideo(fallbackUrl: String?, videoUrl: String?, onError: () -> Unit) {
                if (MediaHelper.isLandscapeWebmSupported) {
                    val video = videoView ?: return
                    MediaHelper.playVideo(video, videoUrl, false, onError) {
                        // The video is revealed only if the holder still shows this position and
                        // the item is still meant to play; otherwise the late result is stopped.
                        if (position == itemPosition && preview?.run { item.stillPlaying } == true) {
                            videoView?.alpha = 1f
                            progressBar?.isVisible = false
                        } else {
                            stopPlayback(item)
                        }
                    }
                } else {
                    (videoView as? VideoView)?.let { view ->
                        view.stopPlayback()
                        // Listeners are set before setVideoURI so the new URI's preparation and
                        // errors reach them. A prepared video is looped and started only while the
                        // item is still playing and the holder still shows position.
                        view.setOnPreparedListener { player ->
                            if (preview?.run { item.stillPlaying } == true) {
                                if (position == itemPosition) {
                                    player.isLooping = true
                                    videoView?.alpha = 1f
                                    progressBar?.isVisible = false
                                    (videoView as? VideoView)?.start()
                                } else {
                                    stopPlayback(item)
                                }
                            }
                        }
                        // An error is logged only when it is final, that is, when no fallback
                        // exists or this attempt already uses it. Returning true marks the error
                        // handled, so VideoView shows no error dialog of its own.
                        view.setOnErrorListener { _, what, extra ->
                            if (fallbackUrl == null || videoUrl == fallbackUrl) {
                                logError("Media player error: $what, $extra")
                            }
                            onError()
                            true
                        }
                        view.setVideoURI(videoUrl?.toUri())
                    }
                }
            }

            // Add the preview video, retrying once with the fallback URL
            showVideo(fallback, url) {
                // Failures are ignored once the holder has been rebound to another position.
                // Example: with url a and fallback b, a fails, so b is tried with onFailure as its
                // handler, and onFailure runs if b fails too. With no fallback, or a fallback
                // equal to url, the first failure goes straight to onFailure.
                if (position == itemPosition) {
                    if (fallback != null && url != fallback) {
                        if (preview?.run { item.stillPlaying } == true) showVideo(fallback, fallback, onFailure)
                    } else {
                        onFailure()
                    }
                }
            }
        }

        /**
         * Clears the item from playingItems, hides and resets the player, then recomputes the play
         * button. The button shows only when the item has a preview URL, auto play is off, and the
         * config does not disable animated previews; a missing config or animation object counts
         * as enabled.
         */
        fun stopPlayback(item: T) {
            preview?.run {
                playingItems.remove(item)

                scope.launch {
                    val btn = playButton ?: return@launch
                    btn.isVisible = item.previewUrl != null && !shouldAutoPlay() &&
                        Dorderio.configRepository().fetchConfig().first
                            ?.optJSONObject("animation")
                            ?.optBoolean("animated_preview_enabled", true) != false
                }
            }

            // Runs even when the screen is gone, so the holder's own player is always hidden and
            // reset.
            videoPlayerFrame?.isVisible = false
            videoView?.let { MediaHelper.resetVideoView(it) }
        }
    }
}

/** How long [AnimatedPreview.awaitLaidOut] waits for a layout pass. */
private const val LAYOUT_WAIT_MS = 2000L
