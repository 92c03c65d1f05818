package app.ui.coreimage

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.ImageViewCompat

/** How [CoreImage] draws its drawable: the tint colour (null keeps the drawable's own colours) and the scale type. */
data class CoreImageParams(
    @ColorInt val tint: Int? = null,
    val scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER,
)

/**
 * Draws a drawable resource through a classic ImageView inside Compose, so vector and XML
 * drawables render as they do in the view-based screens, like CoreText does for text.
 */
@Composable
fun CoreImage(
    modifier: Modifier = Modifier,
    @DrawableRes drawable: Int,
    params: CoreImageParams = CoreImageParams(),
) =
    key(drawable, params) {
        AndroidView(
            factory = { ctx ->
                ImageView(ctx).apply {
                    setImageResource(drawable)
                    scaleType = params.scaleType
                    params.tint?.let { ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(it)) }
                }
            },
            modifier = modifier,
        )
    }
