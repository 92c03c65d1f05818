/*
 * Adds the item to playingItems; if others are queued and layout fails, pauses previews first.
 */
package com.dorderio.app.fragments

suspend fun <T> AnimatedPreview<T>.queuePlayback(item: T) {
    if (playingItems.isEmpty())
        playingItems += item
    else {
        if (!awaitLaidOut())
            pausePreviews()

        playingItems += item
    }
}
