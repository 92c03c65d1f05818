/*
 * Shows one fixed MlsResult as a list row with a thumbnail, its summary and its enumeration text,
 * plus a select button that steps the hosting toolbar activity back. The result is given at
 * construction, so bind ignores its item and the views are filled in onPositionChanged instead.
 * The image goes through loadImage with a modification hook that fits, center-crops and sets
 * placeholder and error drawables.
 */
package com.dorderio.app.fragments.editor

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.MlsResult
import com.dorderio.businesscards.R
import com.dorderio.core.base.darkBackgroundColor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.bind
import com.squareup.picasso.RequestCreator

class MlsResultViewHolder<T>(recycler: Recycler<T>, v: View, val item: MlsResult) : RecyclerItemHolder<T>(recycler, v, false) {

    companion object {
        private fun configureImageRequest(holder: MlsResultViewHolder<*>, recycler: Recycler<*>, creator: RequestCreator) {
            creator.fit().centerCrop()
            creator.placeholder(ColorDrawable(darkBackgroundColor(holder.itemView.context))).error(R.drawable.image_placeholder)
        }

        private fun onSelectClick(holder: MlsResultViewHolder<*>, position: Int) {
            // The position is unused, and nothing happens when the holder has no recycler or the
            // recycler has no toolbar activity.
            holder.recycler?.toolbarActivity?.finishSelection()
        }
    }

    private val imageView: ImageView by bind(R.id.ivImage)
    private val titleView: TextView by bind(R.id.tvTitle)
    private val descriptionView: TextView by bind(R.id.tvDescription)

    init {
	// setFullSpan is resolved in the recycler's scope, so the row is marked full span there.
	with(recycler) { v.setFullSpan(true) }
	onItemClick(v.findViewById<View>(R.id.bSelect)) { onSelectClick(this, it) }
    }

    override fun bind(position: Int, item: T) {

    }

    override fun onPositionChanged(position: Int) {
        // An MlsResult with no images gives a null thumbnail here.
        loadImage(item.images.firstOrNull()?.getThumbnail(), imageView, modification = { configureImageRequest(this@MlsResultViewHolder, this, it) })
        titleView.text = item.summary
        descriptionView.text = item.enumeration
    }
}

/** Ends the selection the header shows: one step back, out of the selected result's picker. */
private fun ToolbarActivity.finishSelection() = goBack()
