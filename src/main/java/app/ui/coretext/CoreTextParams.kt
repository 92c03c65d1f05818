/*
 * Holds the optional styling inputs that createTextView reads. Data-class equality lets CoreText's
 * key notice when the params change.
 */
package app.ui.coretext

import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes

data class CoreTextParams(
    @StyleRes
    val styleResId: Int? = null,

    @ColorInt
    val fontColor: Int? = null,

    val maxLines: Int? = null,

    val gravity: Int = Gravity.CENTER,

    val textSizeSp: Int? = null,

    val minTextSizeSp: Int? = null,

    val maxTextSizeSp: Int? = null,
)
