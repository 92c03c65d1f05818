/*
 * Loads the text font of an editor element, then builds a text sticker with it in a coroutine tied
 * to the caller's lifecycle and passes the result to the callback. load starts the font request,
 * and its completion calls launchStickerCreation, which hands the work to StickerTypefaceApplier.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Typeface
import com.dorderio.app.utilities.Fonts
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.lifecycleScopeOf
import java.lang.ref.WeakReference
import com.dorderio.app.widget.stickerView.Sticker

class StickerFontLoader(
    private val caller: Context,
    private val element: EditorElement,
    private val staticTarget: StickerElements.StickerTarget?,
    private val callback: suspend (Context, Sticker?) -> Unit
) {

    fun load() {
        val weakCaller = WeakReference<Context>(caller)
        // textSettings must be non-null here, or this throws before any font loading starts.
        val font = element.textSettings!!.font

        Fonts.loadTypeface(
            caller, font.fontFamily,
            font.displayName
        ) { typeface: Typeface? ->
            // A font that could not be loaded leaves the sticker in the default typeface.
            launchStickerCreation(weakCaller, staticTarget, element, caller, callback, typeface ?: Typeface.DEFAULT)
        }
    }

    companion object {

        fun launchStickerCreation(
            weakCaller: WeakReference<Context>,
            staticTarget: StickerElements.StickerTarget?,
            element: EditorElement,
            caller: Context,
            callback: suspend (Context, Sticker?) -> Unit,
            typeface: Typeface
        ) {
            // Nothing is launched if the context has been collected or lifecycleScopeOf gives no
            // scope, so the callback is then never called.
            weakCaller.get()?.let {
                lifecycleScopeOf(it)?.let { scope ->
                    launchInScope(scope) {
                        StickerTypefaceApplier(
                            typeface = typeface,
                            weakRef = weakCaller,
                            staticTarget = staticTarget,
                            element = element,
                            caller = caller,
                            callback = callback
                        ).apply()
                    }
                }
            }
        }
    }
}
