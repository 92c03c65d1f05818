package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.runWithContext
import java.io.File
import kotlinx.coroutines.withContext

/**
 * Clears the element id before rendering, so the JSON that names the cache file does not depend on
 * it. The callback always runs on the main dispatcher, with a null file when rendering fails.
 */
suspend fun EditorElement.createBitmapFile(staticTarget: StickerElements.StickerTarget, callback: suspend (Context, File?) -> Unit, caller: Context, sticker: Sticker?) {
    id = ""

    // Render the sticker in the background, then hand the file over on the main thread
    val file = runWithContext(backgroundDispatcher()) {
        createStickerCacheFile(sticker, staticTarget)
    }

    withContext(mainDispatcher()) {
        callback(caller, file)
    }
}
