package com.dorderio.app.network

import com.dorderio.app.model.GoogleFont
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.saveGoogleFonts
import com.dorderio.core.util.fromJson
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val googleFontsMutex = Mutex()

/**
 * The work of [Repository.fetchGoogleFonts]: fills `Fonts.brandKitFonts` (the Google Fonts the app offers) once,
 * from the catalogue kept in [Repository.googleFontsFile] or else from the Google Fonts API, whose "items" are then
 * kept there. True when the fonts are there.
 */
internal suspend fun loadGoogleFonts(repository: Repository): Boolean = googleFontsMutex.withLock {
    if (Fonts.brandKitFonts.isNotEmpty())
        return@withLock true

    var json = repository.googleFontsFile.read()
    var fonts = json.takeUnless { it.isNullOrBlank() }.fromJson<List<GoogleFont>>()

    if (fonts.isNullOrEmpty()) {
        json = repository.api.fetchGoogle().result?.optJSONArray("items")?.toString()
        fonts = json.fromJson<List<GoogleFont>>()

        if (fonts.isNullOrEmpty())
            return@withLock false

        repository.saveGoogleFonts(json)
    }

    Fonts.brandKitFonts.addAll(fonts)
    // The language list is made from the fonts' subsets.
    Fonts.getSubsets()
    true
}
