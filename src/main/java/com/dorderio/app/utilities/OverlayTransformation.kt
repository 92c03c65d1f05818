/*
 * Picasso transformation that draws the loaded image into a product overlay drawable and returns
 * the result resized to the source's dimensions. transform chooses placement factors by product
 * and page index and finds the overlay by a resource name built from the product slug, the index
 * and the thumbnail flag. It falls back to lower indexes when no drawable matches, draws the
 * source inside the overlay, then scales the composite to fill the source size. key() uses the
 * same name, so each product, page and thumbnail variant is cached separately.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.dorderio.app.model.PrintProduct
import com.dorderio.core.base.resourceId
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.picassoRequest
import com.squareup.picasso.Transformation
import java.util.concurrent.CancellationException

class OverlayTransformation @JvmOverloads constructor(
    private val product: PrintProduct,
    private val index: Int = 0,
    private val thumbnail: Boolean = true
) : Transformation {

    /**
     * Scales uniformly by the larger ratio so the target is fully covered, centred, with the
     * overflowing axis cropped. For example, a 100×200 source into 200×200 gives factors 2 and 1,
     * so the scale is 2 and the image becomes 200×400 with top -100, showing the middle rows.
     */
    fun scaleToFill(source: Bitmap, width: Int, height: Int): Bitmap {
        val sourceWidth = source.width
        val sourceHeight = source.height
        val scaleFactorWidth = width / sourceWidth.toFloat()
        val scaleFactorHeight = height / sourceHeight.toFloat()
        val scaleFactor = Math.max(scaleFactorWidth, scaleFactorHeight)
        val scaledSourceWidth = sourceWidth * scaleFactor
        val scaledSourceHeight = sourceHeight * scaleFactor

        val scaledRect = RectF(
            (width - scaledSourceWidth) / 2,
            (height - scaledSourceHeight) / 2,
            scaledSourceWidth + (width - scaledSourceWidth) / 2,
            scaledSourceHeight + (height - scaledSourceHeight) / 2
        )

        return Bitmap.createBitmap(width, height, source.config).apply {
            Canvas(this).drawBitmap(source, null, scaledRect, null)
        }
    }

    /**
     * For example, slug "a-b", index 2 and thumbnail true give "ab_2_thumb".
     */
    fun overlayResourceName(index: Int) = "${product.slug.replace("-", "")}_$index" + if (thumbnail) "_thumb" else ""

    override fun key() = "overlay_${overlayResourceName(index)}"

    override fun transform(source: Bitmap): Bitmap {
        return try {
            // The first factor is the fraction of overlay width the source fills, centred
            // horizontally; the second is the top offset as a fraction of overlay height.
            val (widthFactor, heightFactor) = when (product) {
                PrintProduct.T_SHIRT -> when (index) {
                    0 -> 0.37f to 0.28f
                    1 -> 0.37f to 0.27f
                    2, 3 -> 0.14f to 0.44f
                    4, 5 -> 0.22f to 0.29f
                    else -> throw IllegalArgumentException("Page ${index + 1} does not exist for print product type ${product}")
                }
                PrintProduct.BAG -> 0.5f to 0.4f
                else -> throw IllegalArgumentException("Overlay transformation not supported for print product type ${product}")
            }

            var overlayIndex = index
            var overlayId = overlayResourceName(overlayIndex).resourceId("drawable")

            // Fall back to the nearest lower page that has an overlay drawable
            while (overlayId == 0 && overlayIndex > -1) {
                overlayId = overlayResourceName(--overlayIndex).resourceId("drawable")
            }

            if (overlayId == 0)
                return source

            // get() loads synchronously; the mutable copy in the source config can be drawn on,
            // and the loaded bitmap is then recycled.
            val actualOriginal = picassoRequest(overlayId).get()
            val original = actualOriginal.copy(source.config, true)
            actualOriginal.recycle()

            // The drawn height keeps the source aspect ratio. On a 1000-wide canvas with factor
            // 0.37 the area spans 315 to 685, so a square source is 370 tall.
            Canvas(original).let { canvas ->
                canvas.drawBitmap(
                    source,
                    null,
                    RectF(
                        canvas.width * (0.5f - widthFactor / 2),
                        canvas.height * heightFactor,
                        canvas.width * (0.5f + widthFactor / 2),
                        canvas.height * (heightFactor) + canvas.width * widthFactor * source.height / source.width
                    ),
                    null
                )
            }

            val scaled = scaleToFill(original, source.width, source.height)

            if (scaled != original)
                original.recycle()

            // Picasso expects the source to be recycled when a different bitmap is returned.
            source.recycle()
            scaled
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not logged and turned into returning the
            // source.
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            source
        }
    }
}
