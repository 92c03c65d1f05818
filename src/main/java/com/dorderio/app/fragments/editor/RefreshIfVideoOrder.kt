/*
 * Refreshes the editor list only when it holds a video order.
 */
package com.dorderio.app.fragments.editor

internal fun VideoParts.refreshIfVideoOrder() {
    if (isVideoOrder)
        refresh()
}
