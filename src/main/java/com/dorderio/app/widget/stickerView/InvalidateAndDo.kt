/*
 * Passes the target straight to the given callback and does nothing else before or after.
 */
package com.dorderio.app.widget.stickerView

internal fun <T> invalidateAndDo(target: T, andDo: (T) -> Unit) {
    andDo(target)
}
