/*
 * Reads the SVG's viewBox and, when it holds at least four numbers, adds or replaces a sticker on
 * a background dispatcher; otherwise it shows an error toast and hides the download's progress.
 * The cleaned SVG text is the text that is passed to the sticker, not the raw input.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.parseFloatOrNull
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WeakRefHolder<StickerViewEditorActivity>.addOrReplaceSvgStickerFromString(rawSvg: String, media: Media,
                                                                                      activity: StickerViewEditorActivity, type: DrawableSticker.Type,
                                                                                      stickerToReplace: DrawableSticker? = null, recordReplace: Boolean,
                                                                                      modify: (suspend (DrawableSticker, WeakRefHolder<StickerViewEditorActivity>) -> Boolean)? = null,
                                                                                      downloadId: String? = null) {
    // Normalise quotes and spacing around separators so the viewBox attribute can be parsed
    val svgString = rawSvg
        .replace('"', '\'')
        .replace(" *?; *?".toRegex(), ";")
        .replace(" *?: *?".toRegex(), ":")
        .replace(" *?= *?".toRegex(), "=")
        .replace(" *?' *?".toRegex(), "'")
    // If no viewBox='...' is found, substringAfter returns the whole string, so the text before
    // its first quote is parsed instead and usually gives too few numbers.
    val viewBoxFirstAttribute = svgString.substringAfter("viewBox='").substringBefore('\'')
    val items = viewBoxFirstAttribute.split(' ')
    // Tokens that are not numbers are dropped, so "0 0 100 50" gives four bounds, while a doubled
    // space only adds an empty token that is skipped.
    val bounds = items.mapNotNull { it.parseFloatOrNull() }

    // Only fewer than four parsed numbers lead to the error path, and any extra numbers are passed
    // on with the rest.
    if (bounds.size >= 4) {
        withContext(backgroundDispatcher) {
            activity.addSvgSticker(media, bounds, svgString, type, stickerToReplace, recordReplace, modify)
        }
    } else {
        withContext(backgroundDispatcher) {
            // The helper switches to the main dispatcher itself, because the toast and the
            // progress view must be touched on the UI thread.
            showSvgNotFound(activity, downloadId)
        }
    }
}

/** Tells the user the SVG could not be read and ends its download. */
private suspend fun showSvgNotFound(activity: StickerViewEditorActivity, downloadId: String?) = withContext(Dispatchers.Main) {
    activity.showToastRes(R.string.sticker_svg_unreadable)
    downloadId?.let { activity.externalSvgStickerHideProgress(it) }
}
