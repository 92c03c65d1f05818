/*
 * Records a video item's size from its thumbnail: when the holder still shows the same position
 * and the earlier load succeeded, the thumbnail is reloaded through the recycler, and on success
 * the drawable's intrinsic dimensions become the item's size.
 */
package com.dorderio.app.fragments.library

import android.widget.ImageView
import com.dorderio.app.model.BrandKitVideo
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

private fun BrandKitVideos.VideoViewHolder.applyItemSize(item: BrandKitVideo, loaded: Boolean) {
    item.setItemSizeFromDrawable(ivImage, loaded)
}

private fun BrandKitVideo.setItemSizeFromDrawable(imageView: ImageView, loaded: Boolean) {
    if (loaded) {
        size = Size(imageView.drawable.intrinsicWidth, imageView.drawable.intrinsicHeight)
        justCreated = false
    }
}

private fun BrandKitVideo.bindVideoItemSize(position: Int, modification: Recycler<BrandKitVideo>.(RequestCreator) -> Unit, viewHolder: BrandKitVideos.VideoViewHolder, loaded: Boolean) {
    justCreated = false

    // A holder rebound to another position, or a failed load, skips the reload entirely.
    if (position == viewHolder.itemPosition && loaded) {
        viewHolder.recycler?.run {
            loadImage(defaultThumbUrl, viewHolder.ivImage, caller = viewHolder, modification = modification) { viewHolder2, loaded ->
                viewHolder2.applyItemSize(this@bindVideoItemSize, loaded)
            }
        }
    }
}
