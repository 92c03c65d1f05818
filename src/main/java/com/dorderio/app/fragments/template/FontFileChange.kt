/*
 * Reloads the font file on the default dispatcher, but only when a refresh was requested and a
 * view is active.
 */
package com.dorderio.app.fragments.template

import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.hasActiveView
import kotlinx.coroutines.withContext

internal suspend fun GeneratedTemplates.onFontFileChanged(refresh: Boolean) {
    if (refresh && hasActiveView()) withContext(defaultDispatcher()) {
        reloadFontFile()
    }
}
