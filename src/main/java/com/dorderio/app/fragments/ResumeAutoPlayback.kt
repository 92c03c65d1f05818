/*
 * Once laid out, replays previews that have a URL across a position range and tells the other
 * items that their preview changed.
 */
package com.dorderio.app.fragments

suspend fun <T> AnimatedPreview<T>.resumeAutoPlayback() {
    if (!awaitLaidOut()) return

    // Horizontal or detached lists run from first to last visible; others run from last visible
    // through itemCountWithoutFooter, both mapped by getItemPosition.
    val horizontalOrDetached = isHorizontalOrDetached()

    // Restart previews of every item in the current position range that has one
    (getItemPosition(if (horizontalOrDetached) firstVisiblePosition else lastVisiblePosition)..
        getItemPosition(if (horizontalOrDetached) lastVisiblePosition else itemCountWithoutFooter)).forEach { position ->
        val item = items.getOrNull(position)

        if (item != null && item.previewUrl != null) {
            item.animatedViewHolder?.play(position, item, true)
        } else {
            item?.onItemPreviewChanged()
        }
    }
}
