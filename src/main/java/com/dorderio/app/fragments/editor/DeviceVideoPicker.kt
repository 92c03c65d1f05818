/*
 * Shows the device's videos in a picker grid, where a tapped item expands into an inline player.
 * Videos come from fetchDeviceVideos; view type 1 binds a PlayingVideoViewHolder with a VideoView
 * and MediaController, -1 and -2 go to the base picker, and any other type gets a thumbnail
 * VideoViewHolder. Items flagged justCreated are not selected or played at once: select and
 * playItem park them in pendingSelection or pendingInsertion, and VideoViewHolder.bind finishes
 * the action once the video's dimensions have been read on the IO dispatcher. Scrolling the list
 * or moving the app bar by more than SCROLL_THRESHOLD_DP resets the selected holder.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.mediaSizeFor
import com.dorderio.app.utilities.setThumbnailSize
import com.dorderio.app.utilities.editor.fetchDeviceVideos
import com.dorderio.app.utilities.editor.updateVideoDimensions
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.luminance
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.Permissions
import com.dorderio.core.util.error
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.hide
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchIo
import com.dorderio.core.util.placeholderThumbnail
import com.dorderio.core.util.updateVisibility
import com.dorderio.core.view.ProgressBar
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.withContext

class DeviceVideoPicker : DevicePlayableMediaPicker() {
    companion object {
        /**
         * Movement limit in dp, used both for a single list scroll step and for a single app bar
         * offset change; at density 2 it is 16 px.
         */
        const val SCROLL_THRESHOLD_DP = 8
    }

    /**
     * App bar offset from the previous onOffsetChanged call, so each call compares only against
     * the step before it.
     */
    private var lastVerticalOffset = 0
    /**
     * Deferred actions for justCreated items; select and playItem each clear the other field, so
     * at most one of the two is set by them.
     */
    private var pendingSelection: Media? = null
    private var pendingInsertion: Media? = null
    private var holderScrollListener: RecyclerView.OnScrollListener? = null

    override val screen: Screen = Screen.DEVICE_VIDEO_PICKER

    /**
     * A justCreated item replaces any pending playback with a pending selection, which
     * VideoViewHolder.bind completes later.
     */
    override fun select(item: Media, v: View?, position: Int) {
        if (item.justCreated) {
            pendingInsertion = null
            pendingSelection = item
        } else {
            super.select(item, v, position)
        }
    }

    override fun Activity.loadMedia(): List<Media>? {
        // Requests spanCount * 3 videos, e.g. 9 for a span count of 3.
        return fetchDeviceVideos(this@DeviceVideoPicker, spanCount * 3)
    }

    override val permissionRationaleRes = R.string.you_dont_seem_to_have_any_videos_on_your_device

    override val mediaTypeRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos

    override val permission: String = Permissions.MediaPermissions.videoPermission

    /**
     * The view types here must match getLayoutResId, which picks the layout for the same values.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<Media> =
        when (viewType) {
            -2, -1 -> super.createViewHolder(v, viewType)
            1 -> PlayingVideoViewHolder(v)
            else -> VideoViewHolder(v)
        }

    override fun onItemsChanged() {
        super.onItemsChanged()

        // The listener from the previous items change is replaced, so only one is active at a
        // time; it only resets the selected holder.
        holderScrollListener?.let { recyclerView.removeOnScrollListener(it) }
        holderScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Each callback is checked on its own, so at 16 px for 8 dp a scroll of 10 px per
                // frame never triggers a reset.
                if (abs(dy) > dpToPixelsInt(SCROLL_THRESHOLD_DP))
                    resetSelectedHolder()
            }
        }.also { recyclerView.addOnScrollListener(it) }
    }

    override fun getLayoutResId(viewType: Int) =
        when (viewType) {
            -2, -1 -> super.getLayoutResId(viewType)
            1 -> R.layout.item_video_playing
            else -> R.layout.item_video
        }

    /**
     * Each call doubles the current count again, e.g. 2 becomes 4 and then 8; nothing here resets
     * it, and it is skipped if the layout manager is not a LinearLayoutManager.
     */
    override fun clearCache() {
        super.clearCache()
        // Double the number of items prefetched
        (layoutManager as? LinearLayoutManager)?.apply { initialPrefetchItemCount *= 2 }
    }

    inner class VideoViewHolder(v: View) : PlayableMediaViewHolder(v) {
        override fun bind(position: Int, item: Media) {
            // The spinner shows only while a new item's dimensions are still being read.
            progressBar.updateVisibility(if (item.justCreated) View.VISIBLE else View.GONE)

            if (item.justCreated) {
                this@DeviceVideoPicker.lifecycleScope.launchIo {
                    val changed = withContext(ioDispatcher) { item.updateVideoDimensions() }

                    // A changed size rebinds the row so the thumbnail is sized anew; otherwise the
                    // spinner is hidden only if this holder still shows the same position.
                    if (changed)
                        recycler?.notifyItemChanged(position)
                    else if (position == dataPosition)
                        progressBar.updateVisibility(View.GONE)

                    // Runs only while the holder still shows this position; a pending insertion is
                    // checked only when no pending selection exists, and each pending item is
                    // acted on only if it is still the item at this position.
                    if (position == dataPosition) {
                        (recycler as? DeviceVideoPicker)?.pendingSelection?.let { media ->
                            if (media == recycler?.items?.getOrNull(position) && recycler?.fragment?.hasActiveView() == true) {
                                (recycler as? DeviceVideoPicker)?.let { picker ->
                                    picker.pendingSelection = null
                                    // The holder is looked up again so select receives the view
                                    // currently bound at this position.
                                    picker.recyclerView.findViewHolderForAdapterPosition(
                                        position
                                    )?.itemView?.let {
                                        picker.select(media, it, position)
                                    }
                                }
                            }
                        } ?: (recycler as? DeviceVideoPicker)?.pendingInsertion?.let {
                            if (it == recycler?.items?.getOrNull(position)) {
                                (recycler as? DeviceVideoPicker)?.let { picker ->
                                    picker.pendingInsertion = null
                                    picker.playItem(position, it)
                                }
                            }
                        }
                    }
                }
            }

            whenLaidOut(position) {
                // A video that failed to play gets an empty thumbnail URL; any other item must
                // have a non-null fileUrl or this throws.
                val thumbnailUrl = if (item.hadPlaybackError()) {
                    ""
                } else {
                    item.fileUrl!!
                }

                // Set thumbnail
                loadVideoThumbnail(thumbnailUrl, imageView, caller = this, modification = {
                    if (item.size.width > 0f && item.size.height > 0f)
                        it.setThumbnailSize(item.size, this@loadVideoThumbnail, spacing = dpToPixelsInt(4))
                    else
                        it.placeholderThumbnail(this@loadVideoThumbnail, spacing = dpToPixelsInt(4))
                })
            }
        }

        /**
         * Found lazily without locking on first read in bind.
         */
        private val imageView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivImage) }

        private val progressBar: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.progressBar) }
    }

    inner class PlayingVideoViewHolder(v: View) : PlayingMediaViewHolder(v) {
        override fun bind(position: Int, item: Media) {
            progressBar.updateVisibility(View.VISIBLE)
            whenLaidOut(position) {
                // Both dimensions are tested on width only, so a zero or negative width falls back
                // to WRAP_CONTENT for both.
                val size: Size = this@DeviceVideoPicker.mediaSizeFor(item.size, spacing = dpToPixelsInt(4))

                videoView.layoutParams.width =
                    if (size.width > 0) size.width.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
                videoView.layoutParams.height =
                    if (size.width > 0) size.height.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
                videoView.requestLayout()

                videoView.setVideoURI(File(item.fileUrl!!).fileToUri())
                // Playback starts only if the holder was not rebound to another position while
                // preparing and the item is still the one playing; otherwise the video view is
                // hidden.
                videoView.setOnPreparedListener {
                    if (position == dataPosition && item.stillPlaying()) {
                        progressBar.updateVisibility(View.GONE)
                        videoView.start()
                        mediaController.show()
                    } else {
                        videoView.hide()
                    }
                }
                videoView.setOnErrorListener { _, what, extra ->
                    error("Media player error: $what, $extra")

                    showPlaybackError(position, item)

                    // Returning true tells the player the error was handled, so it does not report
                    // it further.
                    true
                }
            }
        }

        private val videoView: VideoView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.vv) }

        /**
         * Created with the holder and declared above the init block, so it exists when init
         * attaches it to the video view.
         */
        private val mediaController = MediaController(v.context)

        /**
         * The 0.2 luminance window catches backgrounds close to black in a light theme, where the
         * default spinner color would not stand out.
         */
        init {
            // Make the progress bar white when the item background is close to black
            if (!isDarkTheme(this@DeviceVideoPicker)
                && abs(luminance(backgroundColor(v)) - luminance(Color.BLACK)) < 0.2f
            )
                (progressBar as? ProgressBar)?.setColor(Color.WHITE)

            videoView.setMediaController(mediaController)
        }

        /**
         * Hides the playback controls.
         */
        override fun resetPlaybackView() {
            mediaController.hide()
        }
    }

    /**
     * A justCreated item replaces any pending selection with a pending playback, which
     * VideoViewHolder.bind starts later.
     */
    override fun playItem(position: Int, item: Media) {
        if (item.justCreated) {
            pendingSelection = null
            pendingInsertion = item
        } else {
            super.playItem(position, item)
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Hands the recycler view to videoPicker.videoList.gallery after the base setup has run.
        videoPicker.videoList.gallery.set(recyclerView)
    }

    /**
     * True only when this view contains the video view R.id.vv and MediaHelper.resetVideoView
     * returns a non-null value for it.
     */
    override fun View.canStopPlayback(viewDetached: Boolean): Boolean =
        findViewById<View?>(R.id.vv)?.let { MediaHelper.resetVideoView(it) } != null

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // For example, with 8 dp at 16 px, an offset going from 0 to -20 resets the holder, while
        // 0 to -10 does not.
        if (abs(verticalOffset - lastVerticalOffset) > dpToPixelsInt(SCROLL_THRESHOLD_DP))
            resetSelectedHolder()

        // Stored on every call, so slow app bar motion made of small steps never resets the
        // holder.
        lastVerticalOffset = verticalOffset
    }
}
