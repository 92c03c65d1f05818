/*
 * Returns the picker's cached font families, read on the I/O dispatcher.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

suspend fun FontPicker.fetchFontFamilies() =
    withContext(ioDispatcher) {
        cachedFontFamilies()
    }
