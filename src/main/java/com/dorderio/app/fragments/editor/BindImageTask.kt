/*
 * Binds the thumbnail of one editor layer row, choosing one source in this order: a thumbnail file
 * found on disk, a literal marker string, a background's fill colour, a URL or path loaded through
 * Picasso, an inline string decoded by ThumbnailDecodeTask, or the element itself. The file lookup
 * runs on the I/O dispatcher. Back on the caller's context the code checks that the holder still
 * shows the same position, because rows are recycled while the lookup runs. Layers supplies
 * Picasso handling, alpha values and element state, and the holder owns the views and the bind
 * methods.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.businesscards.R
import com.dorderio.core.base.darkness
import com.dorderio.core.base.hexToColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.alignBottomToId
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.textColor
import com.dorderio.core.util.tint
import com.dorderio.core.util.verbose
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * position is the adapter position captured when the task is built; it is compared with
 * holder.boundPosition to drop stale results.
 */
internal class BindImageTask(
    private val position: Int,
    private val holder: Layers.ViewHolder,
    private val item: EditorElement,
    private val thumbnail: String?,
    private val layers: Layers
) {

    internal suspend fun CoroutineScope.bindImage() {
        // Destructures the pair from loadThumbnailFile: a File and a Boolean that picks the file
        // branch below. The same File is also handed on as the decode target.
        val (thumbFile, imageFileFound) = withContext(ioDispatcher) {
            loadThumbnailFile(item)
        }

        // If the holder was rebound to another item during the I/O switch, stop here so this
        // result cannot overwrite the new row.
        if (position != holder.boundPosition) return

        if (imageFileFound)
            holder.bindFileThumbnail(position, item, thumbFile)
        else {
            // When the string equals this literal marker, the image is cleared to a transparent
            // drawable and only the element is bound.
            if (thumbnail == "<data>") {
                holder.thumbnailView.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                holder.bindElement(position, item)
            } else {
                // A background with no thumbnail string is shown as its fill colour: the row is
                // aligned below llButtons, the view is tinted, and a label is shown.
                if (item.type == ElementType.background && thumbnail == null) {
                    holder.v.alignBottomToId(R.id.llButtons)
                    holder.contentView.requestLayout()
                    val bgColor = item.fillColor.hexToColor()
                    // hexToColor can give null for a fill that does not parse; then there is no
                    // tint and the label stays white.
                    if (bgColor != null)
                        holder.thumbnailView.tint(bgColor)

                    holder.labelView.apply {
                        setTextRes(R.string.background)
                        // For example, a colour whose darkness is 0.05 gets black text, while one
                        // at 0.5 or a null colour gets white.
                        textColor = if (bgColor != null && bgColor.darkness < 0.1f) Color.BLACK else Color.WHITE
                        visibility = View.VISIBLE
                    }

                    // Cancels any pending Picasso load on this recycled view so a late result
                    // cannot replace the cleared image.
                    layers.cancelPicassoRequest(holder.thumbnailView)
                    holder.thumbnailView.setImageDrawable(null)
                    holder.thumbnailView.alpha = 1f
                } else {
                    // http(s) URLs, file: URIs and absolute paths go to Picasso; alpha is set
                    // before the load starts.
                    if (thumbnail != null && (thumbnail.startsWithHttp || thumbnail.startsWith("file:") || thumbnail.startsWith('/'))) {
                        holder.thumbnailView.alpha = layers.thumbnailAlpha(item)
                        // Each request is resized and cropped by the transform. On error, the
                        // element is rebound through refreshItemAtPosition.
                        layers.loadThumbnail(
                            thumbnail,
                            holder.thumbnailView,
                            scope = this@bindImage,
                            transform = { recycler, creator ->
                                holder.resizeAndCropThumbnail(item, recycler, creator)
                            },
                            onError = { _, retry ->
                                refreshItemAtPosition(position, holder, item, retry)
                            }
                        )
                    } else {
                        // Any other non-null string is treated as inline encoded data and decoded
                        // on the I/O dispatcher into thumbFile.
                        if (thumbnail != null) {
                            verbose("Decoding thumbnail")

                            layers.cancelPicassoRequest(holder.thumbnailView)
                            holder.thumbnailView.setImageDrawable(null)
                            holder.thumbnailView.alpha = item.thumbState.alpha(layers.elementState(item))

                            with(ThumbnailDecodeTask(thumbnail, thumbFile, item, position, holder)) {
                                withContext(ioDispatcher) {
                                    decodeThumbnail()
                                }
                            }
                        } else {
                            // No thumbnail string at all: image elements get bindImageElement
                            // before bindElement, and other types get a cleared image.
                            when (item.type) {
                                ElementType.image -> {
                                    holder.bindImageElement(position, item)
                                    holder.bindElement(position, item)
                                }
                                else -> {
                                    holder.thumbnailView.setImageDrawable(null)
                                    holder.bindElement(position, item)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to bindElement only when retry is false and the holder still shows this position;
     * when retry is true it does nothing.
     */
    private fun refreshItemAtPosition(position: Int, holder: Layers.ViewHolder, item: EditorElement, retry: Boolean) {
        if (!retry && position == holder.boundPosition)
            holder.bindElement(position, item)
    }

    private fun Layers.ViewHolder.resizeAndCropThumbnail(item: EditorElement, recycler: Recycler<*>, creator: RequestCreator) {
        with(creator) {
            // The box is thumbnailSize wide and the screen height tall, and centerInside keeps the
            // aspect ratio within it. The cast throws ClassCastException if the fragment is not a
            // ScreenFragment.
            resize(thumbnailSize.toInt(), (recycler.fragment as ScreenFragment).screenSize.y).centerInside()

            // Backgrounds skip cropping; other elements are cropped only when cropTransformation
            // returns non-null.
            if (item.type != ElementType.background) {
                item.cropTransformation()?.let { transform(it) }
            }
        }
    }
}
