/*
 * Shows at most one media item in the list as playing and resets that row when playback stops,
 * fails, the row scrolls out of view, or the screen is hidden or paused. selectedMedia is the
 * shared state: playItem sets it, while stopPlayback, showPlaybackError and the detach listener
 * clear it and refresh the row. Items that failed are kept in erroredMedia, so holders can check
 * them with hadPlaybackError. Subclasses supply the holders' reset logic and canStopPlayback,
 * which decides whether a row view's playback may be stopped.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Media
import com.dorderio.businesscards.R
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.bind
import com.dorderio.core.util.hasActiveView
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * A media picker for playable media.
 */
abstract class DevicePlayableMediaPicker : DeviceMediaPicker() {

    companion object {
        /** View type of the item that is currently playing. */
        const val VIEW_TYPE_PLAYING: Int = 1
    }

    /**
     * The one item drawn as playing, or null; getItemViewType compares it by equality against each
     * list item.
     */
    private var selectedMedia: Media? = null

    /**
     * Backed by a ConcurrentHashMap, so adds and membership checks from different threads need no
     * extra locking. This class never removes entries, so a failed item stays marked.
     */
    private val erroredMedia: MutableSet<Media> = Collections.newSetFromMap(ConcurrentHashMap<Media, Boolean>())

    fun Media.hadPlaybackError() = this in erroredMedia

    abstract fun View.canStopPlayback(viewDetached: Boolean = false): Boolean

    abstract inner class PlayingMediaViewHolder(v: View) : RecyclerScreenFragment<Media>.BaseItemHolder(v) {

        val progressBar: View by bind(R.id.progressBar)

        fun Media.stillPlaying() = this == selectedMedia

        abstract fun resetPlaybackView()

        fun showPlaybackError(position: Int, item: Media) {
            // Stale callbacks are ignored: if the holder was rebound to another position or
            // another item was selected since, nothing happens.
            if (position == dataPosition && item.stillPlaying()) {
                progressBar.applyVisibility(View.GONE)
                showSnackbar(
                    R.string.unable_open_file,
                    backgroundColor = resolveColorOfFragment(R.color.error),
                    actionTextId = android.R.string.ok
                )

                erroredMedia += item

                with(itemView) {
                    if (canStopPlayback()) {
                        resetPlaybackView()
                    }
                }

                // Clearing the selection before notifyItemChanged makes getItemViewType return the
                // normal type, so the row rebinds as not playing.
                selectedMedia = null

                notifyItemChanged(position)
            }
        }
    }

    fun resetSelectedHolder() {
        // Only the visible row's view is reset; selectedMedia is left unchanged.
        selectedMedia?.let { media ->
            if (media in items && hasActiveView) {
                (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(media)))
                        as? DevicePlayableMediaPicker.PlayingMediaViewHolder)?.resetPlaybackView()
            }
        }
    }

    open fun playItem(position: Int, item: Media) {
        selectedMedia = item

        // Rebinding the row makes getItemViewType return the playing type for it.
        notifyItemChanged(position)
    }

    abstract inner class PlayableMediaViewHolder(v: View) : RecyclerScreenFragment<Media>.BaseItemHolder(v) {
        init {
            onItemClick(v.findViewById<View>(R.id.bPlay)) {
                // The previous item is stopped first, so only one row is ever in the playing
                // state.
                if (selectedMedia != null)
                    stopPlayback()

                playItem(it, items[it])
            }
        }
    }

    /**
     * For example, a large tablet in landscape gets 3 columns, a phone in landscape gets 2, and a
     * phone in portrait gets 1.
     */
    override val spanCount: Int
        get() = if (isLargeTablet && isLandscape())
            3
        else if (isTablet || isLandscape())
            2
        else
            1

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(v: View) = Unit
            override fun onChildViewDetachedFromWindow(v: View) {
                with(v) {
                    // The true argument marks the detach case; a playing row that scrolls away is
                    // reset and, if it still shows the selected item, the selection is cleared.
                    if (canStopPlayback(true) && hasActiveView) {
                        (recyclerView.findContainingViewHolder(v) as? DevicePlayableMediaPicker.PlayingMediaViewHolder)?.let { vh ->
                            vh.resetPlaybackView()

                            val pos: Int? = vh.itemPosition
                            val item = pos?.let { items[it] }

                            if (pos != null && item != null && item == selectedMedia) {
                                selectedMedia = null

                                notifyItemChanged(pos)
                            }
                        }
                    }
                }
            }
        })
    }

    fun stopPlayback(error: Boolean = false) {
        // Does nothing when nothing is selected or the selected item is no longer in items.
        selectedMedia?.takeIf { it in items }?.let { media ->
            if (error) {
                showSnackbar(
                    R.string.unable_open_file,
                    backgroundColor = resolveColorOfFragment(R.color.error),
                    actionTextId = android.R.string.ok
                )
                erroredMedia += selectedMedia!!
            }

            val i = items.indexOf(media)

            (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(i)) as? PlayingMediaViewHolder)?.let { vh ->
                with(vh.itemView) {
                    if (canStopPlayback())
                        vh.resetPlaybackView()
                }
            }

            selectedMedia = null

            // Refreshes the row by item rather than by position, after the selection is cleared.
            updateItem(media)
        }
    }

    /**
     * Returns 1, the same value as VIEW_TYPE_PLAYING, for the selected item only.
     */
    override fun getItemViewType(position: Int) = if (items[position] == selectedMedia) {
        1
    } else {
        super.getItemViewType(position)
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        // Hiding the screen stops playback, just as onPause does before calling the superclass.
        if (!isVisibleToUser)
            stopPlayback()
    }

    override fun onPause() {
        stopPlayback()
        super.onPause()
    }
}
