// Stand-in for Sharp's SharpPicture (com.pixplicity.sharp, not served here): an SVG recorded into a Picture.
package com.pixplicity.sharp

import android.graphics.Picture
import android.graphics.RectF

class SharpPicture internal constructor(val picture: Picture) {

    /** The picture's extent, from its origin to its recorded width and height. */
    val bounds: RectF
        get() = RectF(0f, 0f, picture.width.toFloat(), picture.height.toFloat())

    val drawable: SharpDrawable
        get() = SharpDrawable(picture)
}
