/*
 * Shows a company logo in a weakly held ImageView, preferring a PNG derived from the logo URL and
 * rendering the SVG from the API result only when the PNG ping returns 403. On the SVG path, the
 * SVG text is written to the cache file, the shared reloaded flag is set under the mutex, the
 * drawable is shown, and a bitmap of it may be added as an app shortcut. Any thrown error other
 * than cancellation is logged and leads to the showPngLogo callback. loadSvgData derives the
 * shortcut drawing size and view width from the SVG bounds.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import androidx.core.content.pm.ShortcutManagerCompat
import com.dorderio.app.model.Company
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.ApiResult
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.putInt2
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.useSuspending
import com.dorderio.core.util.withViewRef
import com.pixplicity.sharp.Sharp
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.max

suspend fun WeakRefHolder<ImageView>.reloadCompanyLogo(
    company: Company,
    result: ApiResult<String>,
    shortcutSize: Int,
    overrideCompany: Company?,
    lock: Mutex,
    cache: File,
    reloaded: Ref.BooleanRef,
    andAppShortcut: Boolean,
    defaultLogoResId: Int,
    viewHeight: Int,
    showPngLogo: suspend ImageView.(
        andAppShortcut: Boolean,
        defaultLogoResId: Int,
        company: Company,
        viewHeight: Int,
        pngUrl: String
    ) -> Unit
) {
    // The replacement ignores case, so "logo.SVG" becomes "logo.png"; a null logoUrl gives an
    // empty URL.
    val pngUrl = company.logoUrl.orEmpty().replace(".svg", ".png", true)

    val error: Throwable? = try {
        val pingPng = pingForExistingLink(pngUrl, 10)

        if (pingPng.second == 403) { // The PNG can't be fetched, so the SVG is rendered instead
            val (svg, size, width) = loadSvgData(result.result, shortcutSize)

            // The width is stored and applied only for the company's own logo, not when
            // overrideCompany is given, and toInt truncates it.
            if (width != null && overrideCompany == null) {
                getDefault().putInt2("prefsKeyLastSvgWidthFor_" + company.logoUrl, width.toInt())
                weakRef.get()?.layoutParams?.width = width.toInt()
            }

            val drawable = Sharp.loadString(svg).sharpPictureOrNull()?.drawable

            // An SVG that parses to no drawable falls back to the PNG without throwing.
            if (drawable == null) {
                withViewRef {
                    showPngLogo(andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl)
                }
            } else {
                withContext(backgroundDispatcher) {
                    ByteArrayInputStream(svg.toByteArray()).useSuspending { stream ->
                        cache.outputStream().use { output -> stream.copyTo(output) }
                    }
                }

                // The flag is set only after the cache file is written, and only while holding
                // lock.
                lock.withLock {
                    reloaded.element = true
                }

                withViewRef {
                    setImageDrawable(drawable)
                }

                val context = weakRef.get()?.context

                if (context != null && ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                    try {
                        val media = Media(Media.typeAsset)
                        // If size is null, the !! throws and the inner catch logs it, so the logo
                        // stays shown but no shortcut is made.
                        media.size = size!!
                        val drawableSticker = DrawableSticker(drawable, media, DrawableSticker.Type.SVG)
                        // With 200x100 bounds and shortcutSize 96, the bitmap is 96x48.
                        val bitmap = Bitmap.createBitmap(size.width.toInt(), size.height.toInt(), Bitmap.Config.ARGB_8888)
                        drawableSticker.draw(Canvas(bitmap))

                        if (andAppShortcut) {
                            weakRef.get()?.context?.addOrUpdateCompanyShortcut(company, bitmap)
                        }
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so the coroutine stops instead of being logged
                        // as a shortcut failure.
                        if (e is CancellationException) throw e

                        logThrowable(6, e)
                    }
                }
            }
        } else {
            withViewRef {
                showPngLogo(andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl)
            }
        }

        null
    } catch (e: Throwable) {
        // Cancellation is rethrown; any other error is returned so the fallback below shows the
        // PNG.
        if (e is CancellationException) throw e

        logThrowable(6, e)
        e
    }

    // Any failure above falls back to the PNG logo
    if (error != null) {
        withViewRef {
            showPngLogo(andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl)
        }
    }
}

/**
 * The SVG text of a logo, the size its picture is drawn at for a shortcut icon of [shortcutSize]
 * pixels (the longer side fitting it), and the width the logo takes at that height. No size or
 * width when the SVG does not parse or has no extent.
 */
private fun loadSvgData(svg: String?, shortcutSize: Int): Triple<String, Size?, Float?> {
    val text = svg.orEmpty()
    val bounds = Sharp.loadString(text).sharpPictureOrNull()?.bounds
    // The extent check keeps the scale and width divisions below from dividing by zero.
    if (bounds == null || bounds.width() <= 0f || bounds.height() <= 0f)
        return Triple(text, null, null)

    // Worked case: bounds 200x100 and shortcutSize 96 give scale 0.48, size 96x48, and width
    // 96*200/100 = 192, which is the width at a height of shortcutSize.
    val scale = shortcutSize / max(bounds.width(), bounds.height())
    return Triple(
        text,
        Size(bounds.width() * scale, bounds.height() * scale),
        shortcutSize * bounds.width() / bounds.height()
    )
}
