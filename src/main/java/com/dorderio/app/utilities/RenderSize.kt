package com.dorderio.app.utilities

/**
 * Sizes PDF pages are rendered at for previews: the bitmap [width] in pixels (the height follows
 * the page) and the JPEG [quality] the cached preview is saved with.
 */
enum class RenderSize(val width: Int, val quality: Int) {
    SMALL(360, 80),
    MEDIUM(720, 85),
    LARGE(1440, 90)
}
