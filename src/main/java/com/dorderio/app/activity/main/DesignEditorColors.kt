/*
 * Renders the editor web view into a bitmap, extracts palette colors from that bitmap on a
 * background dispatcher, and posts a "cmdShowColors" bus event carrying both the caller's colors
 * and the extracted list. Drawing waits while webViewState reports busy and then holds
 * webViewLock. Palette filtering rejects the editor background, white, black and any color already
 * in the caller's list. The bitmap is recycled in a finally block, which runs only after
 * extraction has returned.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.palette.graphics.Palette
import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.base.resolveColorOfView
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.webViewLock
import com.dorderio.core.util.webViewState
import com.dorderio.core.util.withDispatcher
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun DesignEditorActivity.showExtractedColors(colors: List<Int>) {
    val webView = editorWebView() ?: return
    // If allocation fails, for example on a zero-sized view, the error is logged and the bitmap is
    // null, so extraction is skipped and the event is still posted with a null second payload.
    val bitmap = try {
        Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logThrowable(6, e)
        null
    }

    val extractedColors = try {
        val canvas = bitmap?.let { Canvas(it) }
        webView.layout(webView.left, webView.top, webView.right, webView.bottom)

        canvas?.let {
            // Wait until the web view is no longer busy before drawing it
            while (webViewState.isBusy) delay(10)
            webViewLock.withLock {
                webView.draw(it)
            }
        }

        val editorBackgroundColor = resolveColorOfView(webView, R.color.editor_background)
        bitmap?.let {
            withDispatcher(backgroundDispatcher) {
                extractedColors(it, colors, editorBackgroundColor)
            }
        }
    } finally {
        // Extraction has already finished on the background dispatcher when this line runs, so
        // recycling cannot pull pixels away from Palette.
        bitmap?.recycle()
    }

    BusEvent("cmdShowColors", obj = colors, obj2 = extractedColors).postDelayed()
}

/**
 * A color count of max(25, 50 - colors.size) gives 40 for 10 known colors and stays at 25 from 25
 * known colors upward; resizeBitmapArea(-1) turns off Palette's downscaling.
 */
private fun extractedColors(
    bitmap: Bitmap,
    colors: List<Int>,
    editorBackgroundColor: Int
) = Palette.from(bitmap)
        .resizeBitmapArea(-1)
        .maximumColorCount(max(25, 50 - colors.size))
        .addFilter { rgb, hsl -> acceptColor(editorBackgroundColor, colors, rgb, hsl) }
        .generate().run {
            // The six target swatches come first in fixed order, then the rest by population,
            // skipping any RGB value already added.
            val generatedColors = java.util.ArrayList<Int>()

            vibrantSwatch?.let { generatedColors += it.rgb }
            lightVibrantSwatch?.let { generatedColors += it.rgb }
            darkVibrantSwatch?.let { generatedColors += it.rgb }
            mutedSwatch?.let { generatedColors += it.rgb }
            lightMutedSwatch?.let { generatedColors += it.rgb }
            darkMutedSwatch?.let { generatedColors += it.rgb }

            swatches.asSequence()
                    .sortedWith(PopulationDescendingComparator())
                    .filter { swatch -> !isSwatchInColors(generatedColors, swatch) }
                    .forEach { generatedColors += it.rgb }

            generatedColors
    }

/**
 * Matches are exact RGB equality only, so near-white or near-black shades still pass.
 */
private fun acceptColor(
    editorBackgroundColor: Int,
    colors: List<Int>,
    rgb: Int,
    hsl: FloatArray
) = rgb != editorBackgroundColor && rgb != Color.WHITE && rgb != Color.BLACK && !colors.contains(rgb)

private fun isSwatchInColors(
    colors: List<Int>,
    swatch: Palette.Swatch
) = colors.contains(swatch.rgb)
