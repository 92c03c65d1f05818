/*
 * Binds a video project's thumbnail into a list row: bind resolves the assembled file and first
 * playable part on backgroundDispatcher, drops the result if the holder moved to another position,
 * then runs loadThumbnail through holder.whenLaidOut. loadThumbnail sizes the view and picks a GIF
 * file, an image frame, the empty cover or a video frame at a computed offset. Each load gets a
 * closure that calls configureRequest to resize, transform and tint the request.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.resizeRequest
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.hexToColor
import com.dorderio.core.base.parseHexColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.tintColor
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.withContext
import java.io.File

internal object ProjectViewHolderBinder {
    internal fun loadThumbnail(
        item: MediaItem,
        holder: ProjectViewHolder<*>,
        extension: String,
        thumbnailFile: File?,
        thumbnailPart: VideoPart?,
        boundary: VideoPart?,
        position: Int
    ) {
        val project = item as VideoProject
        val fixedSize = project.defaultSize
        // With no attached recycler there is nothing to fit against, so nothing is loaded.
        val recycler = holder.recycler ?: return
        val cropRect = recycler.fitSize(fixedSize, margin = dpToPixelsInt(12))
        // cropRect is defaultSize fitted to the recycler with a 12dp margin, and configureRequest
        // compares against its height to choose tinting.
        holder.thumbnail.layoutParams.height = cropRect.heightValue.toInt()
        holder.thumbnail.requestLayout()
        val cfg: (Recycler<*>, RequestCreator) -> Unit = { rc, creator ->
            configureRequest(thumbnailFile, thumbnailPart, fixedSize, boundary, cropRect, holder, item, extension, rc, creator)
        }
        when {
            extension == "gif" && thumbnailFile != null -> holder.loadImage(thumbnailFile, holder.thumbnail, modification = cfg)
            thumbnailFile == null && thumbnailPart != null && thumbnailPart.isImageFrame -> holder.loadImage(thumbnailPart.file, holder.thumbnail, modification = cfg)
            // This branch covers the case with no assembled file where the part is missing or is
            // neither an image frame nor playable.
            thumbnailFile == null && (thumbnailPart == null || !thumbnailPart.isPlayable) -> {
                holder.loadImage(
                    R.drawable.empty_cover,
                    holder.thumbnail,
                    modification = cfg,
                    callback = { _, loaded -> applyTint(position, thumbnailPart, item, extension, holder, loaded) }
                )
            }
            else -> {
                // Seek offset built from the blank and fade parts that precede the thumbnail part
                val offsetMs = if (thumbnailFile != null) {
                    // The else fallback uses the part's own offset and is reached only without an
                    // assembled file, which this branch allows only for a playable part.
                    if (thumbnailPart != null) {
                        val thumbnailPartIndex = project.parts.indexOf(thumbnailPart)
                        // A part at index 0, or one absent from parts (index -1), yields offset 0.
                        if (thumbnailPartIndex > 0) {
                            // Only BLANK or FADE parts count. One adds its full duration when its
                            // previous neighbour is missing or of the same type and its next
                            // neighbour is of the same type. An excluded one right before the
                            // thumbnail part adds its duration capped at that part's duration
                            // minus 1, and other excluded ones add nothing. Example: BLANK 500,
                            // BLANK 300, then a 2000 thumbnail part gives 500 + min(300, 1999) =
                            // 800.
                            project.parts.subList(0, thumbnailPartIndex).foldIndexed(0L) { ix, sum, part ->
                                val prev = project.parts.getOrNull(ix - 1)
                                val next = project.parts.getOrNull(ix + 1)
                                val excluded = when (part.type) {
                                    VideoPart.Type.BLANK, VideoPart.Type.FADE -> {
                                        when {
                                            prev != null && prev.type != part.type -> true
                                            next?.type != part.type -> true
                                            else -> false
                                        }
                                    }
                                    else -> false
                                }
                                when {
                                    part.type != VideoPart.Type.BLANK && part.type != VideoPart.Type.FADE -> sum
                                    !excluded -> sum + part.duration
                                    // next exists because ix lies before the thumbnail part.
                                    ix == thumbnailPartIndex - 1 -> sum + (part.duration).coerceAtMost(next!!.duration - 1)
                                    else -> sum
                                }
                            }
                        } else 0L
                    } else 0L
                } else thumbnailPart!!.offset
                holder.loadVideoThumbnail((thumbnailFile ?: thumbnailPart!!.file!!).path, holder.thumbnail, time = offsetMs, modification = cfg)
            }
        }
    }

    internal fun configureRequest(
        thumbnailFile: File?,
        thumbnailPart: VideoPart?,
        fixedSize: Size,
        boundary: VideoPart?,
        cropRect: Size,
        holder: ProjectViewHolder<*>,
        item: MediaItem,
        extension: String,
        recycler: Recycler<*>,
        creator: RequestCreator
    ) {
        // The request is left untouched when the recycler reports isDestroyed2.
        if (recycler.isDestroyed2) return
        val lastPart = thumbnailFile == null && thumbnailPart != null
        // thumbnailPart.cropTo(fixedSize) is used only when there is no file but a part exists;
        // otherwise the request is resized to defaultSize.
        val scaledSize = creator.resizeRequest(
            if (!lastPart) fixedSize else (thumbnailPart!!.cropTo(fixedSize)),
            recycler,
            margin = dpToPixelsInt(12)
        )
        if (thumbnailFile == null && boundary != null) {
            boundary.transformFor(scaledSize)?.let { creator.transform(it) }
        }
        // Tint is cleared when the resized height equals the view height and a file or boundary
        // exists. Otherwise, with no file, it takes the part's hex color or the extension color,
        // and with a file the current tint is kept.
        if (scaledSize.heightValue == cropRect.heightValue && (thumbnailFile != null || boundary != null)) {
            holder.thumbnail.tintColor = 0
        } else if (thumbnailFile == null) {
            val alternateColor = thumbnailPart?.color?.parseHexColor(6) ?: (item as VideoProject).getExtensionColor(extension)
            holder.thumbnail.tintColor = alternateColor
        }
    }

    private fun applyTint(
        position: Int,
        thumbnailPart: VideoPart?,
        item: MediaItem,
        extension: String,
        holder: ProjectViewHolder<*>,
        loaded: Boolean
    ) {
        // Tinting is skipped if the holder was rebound to another position during the load.
        if (position != holder.adjustedPosition) return

        val alternateColor = thumbnailPart ?: (item as VideoProject).parts.lastOrNull()
        val alternateColorInt = alternateColor?.color?.hexToColor() ?: (item as VideoProject).getExtensionColor(extension)
        holder.thumbnail.setColorFilter(alternateColorInt)
    }

    internal suspend fun bind(
        holder: ProjectViewHolder<*>,
        position: Int,
        item: MediaItem,
        extension: String
    ) {
        val (resolvedFile, resolvedPart) = withContext(backgroundDispatcher) {
            ThumbnailLookup.lookup(holder, item, extension)
        }
        // The holder may have been rebound during the lookup, and its stale result is dropped.
        if (position != holder.adjustedPosition) return

        val placeholder = resolvedPart ?: (item as VideoProject).parts.lastOrNull()
        // The overlay shows only when neither a file nor a part was found.
        holder.placeholderOverlay?.visibility = if (resolvedFile == null && resolvedPart == null) View.VISIBLE else View.GONE
        holder.whenLaidOut(position) { loadThumbnail(item, holder, extension, resolvedFile, resolvedPart, placeholder, position) }
    }
}
