/*
 * Keeps at most one library asset in a recycler list marked as playing and gives that row its own
 * view type, so it rebinds with a playing layout. playItem sets currentItem and rebinds the row.
 * resetPlayingItem, the child-detach listener and handlePlaybackError each stop the view's
 * playback, reset the holder and clear currentItem before rebinding. Playback is also stopped on
 * pause and when the fragment becomes invisible. Items whose playback failed are remembered and
 * can be queried with hadPlaybackError.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import com.dorderio.app.model.LibraryAsset
import com.dorderio.businesscards.R
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.hasActiveView
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
abstract class PlayableBrandKitElements<T : LibraryAsset> : BrandKitElements<T>() {
    companion object {
        const val playingViewType = 187
    }

    /**
     * getItemViewType compares rows against this, so every change must be followed by
     * notifyItemChanged for the affected row.
     */
    private var currentItem: T? = null

    /**
     * A concurrent set, so adds and lookups need no outside lock; entries are only ever added
     * here.
     */
    private val erroredItems: MutableSet<T> = Collections.newSetFromMap(ConcurrentHashMap<T, Boolean>())

    /**
     * Returns true only when playback was actually stopped, and callers reset holder state just in
     * that case.
     */
    abstract fun View.stopPlayback(viewDetached: Boolean = false): Boolean

    abstract inner class PlayableMediaViewHolder(v: View) : NamedElementViewHolder(v) {
        init {
            // The clicked position is looked up in items at click time, so the button plays
            // whatever item the row currently shows.
            v.findViewById<View>(R.id.bPlay).setOnPositionClickListener { playItem(items[it]) }
        }
    }

    private fun resetPlayingItem() {
        // If the item has left items, nothing happens and currentItem stays set.
        currentItem?.let { item ->
            if (item in items) {
                (recyclerView.findViewHolderForAdapterPosition(getViewPosition(items.indexOf(item))) as? PlayableBrandKitElements<T>.PlayingMediaViewHolder)?.let { holder ->
                    if (holder.itemView.stopPlayback())
                        holder.resetPlayState()
                }
                // Cleared before notifyItemChanged so the row rebinds with the non-playing view type.
                currentItem = null
                notifyItemChanged(item)
            }
        }
    }

    fun T.hadPlaybackError(): Boolean = erroredItems.contains(this)

    fun restartPlayback() {
        currentItem?.let { item ->
            if (item in items && hasActiveView) {
                (recyclerView.findViewHolderForAdapterPosition(getViewPosition(items.indexOf(item))) as? PlayableBrandKitElements<T>.PlayingMediaViewHolder)?.resetPlayState()
            }
        }
    }

    open fun playItem(item: T) {
        // Selecting the current item again does nothing; otherwise the old row is stopped and
        // rebound before the new one rebinds as playing.
        if (item != currentItem) {
            if (currentItem != null)
                resetPlayingItem()

            currentItem = item
            notifyItemChanged(item)
        }
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        if (!isVisibleToUser)
            resetPlayingItem()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Launched on the app scope, so the config load is not cancelled with this fragment.
        Dorderio.appScope.launch(backgroundDispatcher) {
            Dorderio.configRepository().withConfig()
        }

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                // Passes true to mark a detach; the reset and rebind below run only if something
                // was stopped and the view is active.
                if (view.stopPlayback(true) && hasActiveView) {
                    val holder = recyclerView.findContainingViewHolder(view) as? PlayableBrandKitElements<T>.PlayingMediaViewHolder

                    holder?.let {
                        it.resetPlayState()

                        val position = it.itemPosition
                        // itemPosition is null when the holder no longer maps to an item, and
                        // then nothing is rebound.
                        val item = if (position != null) items[position] else null

                        // Clears currentItem only if the detached row still showed it, so a row
                        // scrolled off while playing returns as non-playing.
                        if (position != null && item != null && item == currentItem) {
                            currentItem = null
                            notifyItemChanged(position)
                        }
                    }
                }
            }
        })
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] == currentItem)
            playingViewType
        else
            super.getItemViewType(position)
    }

    abstract inner class PlayingMediaViewHolder(v: View) : NamedElementViewHolder(v) {
        val progressBar: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.progressBar) }

        fun T.stillPlaying(): Boolean = this == currentItem

        fun handlePlaybackError(position: Int, item: T) {
            // Drops stale callbacks: if the holder moved to another position or another item is
            // now current, a late error changes nothing.
            if (position == itemPosition && item.stillPlaying()) {
                progressBar.visibility = View.GONE
                showSnackbar(
                    R.string.unable_open_file,
                    backgroundColor = resolveColorOfFragment(R.color.error),
                    actionTextId = android.R.string.ok
                )
                // Recorded before the rebind below, so the rebound row already sees
                // hadPlaybackError as true.
                erroredItems.add(item)

                if (itemView.stopPlayback())
                    resetPlayState()

                currentItem = null
                notifyItemChanged(position)
            }
        }

        abstract fun resetPlayState()
    }

    open inner class ItemClickHolder(v: View) : ItemHolder(v) {
        override fun bind(position: Int, item: T) = Unit

        init {
            v.setOnClickListener { handleClick(it, false) }
        }
    }

    override fun onPause() {
        // Playback is stopped before the base class handles the pause.
        resetPlayingItem()

        super.onPause()
    }
}
