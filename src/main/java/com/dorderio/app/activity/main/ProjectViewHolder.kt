package com.dorderio.app.activity.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.VideoProject
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.squareup.picasso.Picasso
import kotlinx.coroutines.launch

/**
 * A project in a list of projects: its thumbnail and title. Video projects get their thumbnail
 * from the assembled video or their first playable part; other items load the image at their URL.
 * In [pickerMode] a tap picks the project instead of opening it.
 */
open class ProjectViewHolder<T>(recycler: Recycler<T>?, v: View, val pickerMode: Boolean = false) :
    RecyclerItemHolder<T>(recycler, v) {

    /** How many projects the list lets the user select at once. */
    enum class SelectionMode { NONE, SINGLE, MULTI }

    companion object {
        @JvmStatic
        fun getMediaTitle(item: MediaItem): String = item.title
    }

    val thumbnail: ImageView = v.findViewById(R.id.ivThumbnail)

    /** Shown over the thumbnail while there is nothing to show in it. */
    val placeholderOverlay: View? = v.findViewById(R.id.vPlaceholderOverlay)

    val titleView: TextView? = v.findViewById(R.id.tvTitle)

    /** The item's position when it was bound, to drop thumbnails that arrive after a rebind. */
    var adjustedPosition = -1
        private set

    override fun bind(position: Int, item: T) {
        adjustedPosition = position
        val media = item as? MediaItem ?: return
        titleView?.text = getMediaTitle(media)

        if (media is VideoProject) {
            itemView.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                ProjectViewHolderBinder.bind(this@ProjectViewHolder, position, media, "mp4")
            }
        } else if (media.url.isNotEmpty()) {
            placeholderOverlay?.visibility = View.GONE
            Picasso.get().load(media.url).into(thumbnail)
        } else
            placeholderOverlay?.visibility = View.VISIBLE
    }

    /** Runs [block] once the holder is laid out, if it still shows [position] then. */
    fun whenLaidOut(position: Int, block: () -> Unit) {
        if (itemView.isLaidOut)
            block()
        else
            itemView.post { if (adjustedPosition == position) block() }
    }
}
