/*
 * Builds the text sticker for an element, sets the loaded typeface on it, and forwards it to
 * StickerElements to finish the conversion.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Typeface
import java.lang.ref.WeakReference
import com.dorderio.app.widget.stickerView.Sticker

class StickerTypefaceApplier(
    private val typeface: Typeface,
    private val weakRef: WeakReference<Context>,
    private val staticTarget: StickerElements.StickerTarget?,
    private val element: EditorElement,
    private val caller: Context,
    private val callback: suspend (Context, Sticker?) -> Unit
) {

    suspend fun apply() {
        // If the factory gives no sticker, setTypeface is skipped but completion still runs with
        // null.
        val sticker = TextStickerFactory.create(staticTarget, element)
        sticker?.setTypeface(typeface)

        // Only finish the conversion while the context is still alive
        weakRef.get()?.let { context ->
            StickerElements.callConvertToStickerComplete(
                context,
                staticTarget,
                caller,
                element,
                callback,
                sticker
            )
        }
    }

}
