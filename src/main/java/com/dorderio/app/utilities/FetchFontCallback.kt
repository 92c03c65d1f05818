/*
 * Reports to the callback whether Fonts.fetch returned non-null.
 */
package com.dorderio.app.utilities

import java.io.File

suspend fun fetchFontCallback(callback: suspend (Boolean) -> Unit, fontFile: File, url: String) =
    callback(Fonts.fetch(fontFile, url) != null)
