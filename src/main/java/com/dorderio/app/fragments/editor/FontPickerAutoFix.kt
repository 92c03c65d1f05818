/*
 * Reloads FontPicker's cached families on the I/O dispatcher, shows them, then opens the given
 * family if the list contains it.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.FontFamily as FontFamily2
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun FontPicker.autoFixFont(fontFamily: FontFamily2) {
    scrollToCurrentFont = true

    val cache = withContext(ioDispatcher) {
        cachedFontFamilies()
    }

    setItems(cache)

    delay(10)

    val position = cache.indexOf(fontFamily)

    // indexOf gives -1 when the family is absent, so nothing opens.
    if (position > -1)
        openFontFamilyBridge(position, fontFamily)
}
