/*
 * Loads a part's cover into a holder's preview view once the holder is laid out, from its URL, its
 * local file or a placeholder, all sharing one sizing, rounded-corner and transform setup. When
 * the showcase flag is set for video ordering, it also schedules a long-press-and-drag hint 500 ms
 * later, shown only if the holder still holds the same position and that item is inside the
 * visible or loaded range.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.applyCoverTransform
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.isDarkThemeOfFragment
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.surfaceColorOfView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.loadFile
import com.dorderio.core.util.loadUrl
import com.dorderio.core.util.createMessage
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.showShowcaseMessage
import com.squareup.picasso.RequestCreator
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun VideoParts.bindCover(
    scope: CoroutineScope,
    holder: VideoParts.VideoOrImageViewHolder,
    position: Int,
    part: VideoPart
) {
    // The existence check runs on the IO dispatcher; a missing or absent file leads to the
    // placeholder.
    val file = part.file?.takeIf { withContext(ioDispatcher) { it.exists() } }

    holder.whenLaidOut(position) {
        // Shared cover setup, whichever source the image is loaded from
        val modification: (Recycler<*>, RequestCreator) -> Unit = { recycler, creator ->
            val size = part.sizeFor((recycler as VideoParts).project)
            creator.applyCoverTransform(
                size = size,
                recycler = recycler,
                cornerRadius = dpToPixelsInt(12),
                paddingBottom = dpToPixels(24).toInt()
            )

            part.transformFor(size)?.let { t -> creator.transform(t) }
        }

        if (file != null) {
            // A remote part reaches loadUrl only if its local file exists, and its url must then
            // be non-null.
            if (part.isRemote)
                holder.loadUrl(part.url!!, holder.previewView, part.tag, modification = modification)
            else
                holder.loadFile(file, holder.previewView, modification = modification)
        } else {
            loadPlaceholder(R.drawable.empty_cover, holder.previewView, scope = scope, modification = modification) {
                // The callback can run after the holder is rebound, so the dark-theme tint is
                // applied only if it still shows this position.
                if (holder.dataPosition == position && holder.recycler?.fragment?.isDarkThemeOfFragment == true)
                    holder.previewView.setColorFilter(holder.previewView.surfaceColorOfView)
            }
        }

        if (showShowcase && isVideoOrder)
            runDelayed(500L) {
                // Rechecked after the delay, since scrolling or another holder may have changed
                // things.
                if (showShowcase && position == holder.dataPosition) {
                    val first = max(0, firstVisiblePosition)
                    // The upper bound is whichever is larger; for example loadedCount 10 and
                    // lastLoadedPosition 7 give 10.
                    val last = max(loadedCount, lastLoadedPosition)
                    val positionToCheck = itemIndexOf(position)

                    if (first <= positionToCheck && positionToCheck <= last && hasActiveView) {
                        // Cleared before showing, so later delayed callbacks skip the hint.
                        showShowcase = false
                        showShowcaseMessage(
                            recyclerView.createMessage(R.string.long_press_and_drag_a_segment_to_change_the_order),
                            R.string.prefsShowcaseVideoOrder,
                            dismissOnTap = true,
                            animate = true
                        )
                    }
                }
            }
    }
}
