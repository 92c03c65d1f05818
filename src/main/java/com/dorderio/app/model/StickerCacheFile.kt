/*
 * Renders a sticker to a PNG in the cache directory, returning the file or null with a warning.
 */
package com.dorderio.app.model

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.base.getCacheDir
import com.dorderio.core.util.warn
import java.io.File
import java.io.FileOutputStream

internal fun EditorElement.createStickerCacheFile(sticker: Sticker?, staticTarget: StickerElements.StickerTarget): File? {
    val stickerJson = StickerElements.toJson(this).toString()

    // Named by the element's JSON hash, so identical elements share one file path.
    val file = File(getCacheDir(), "${stickerJson.hashCode()}.png")
    sticker?.apply {
        val bitmap = Bitmap.createBitmap(staticTarget.width, staticTarget.height, Bitmap.Config.ARGB_8888)

        fun Bitmap.displayBitmap() {
            try {
                val canvas = Canvas(this)

                draw(canvas)

                // Save the bitmap as a PNG file
                FileOutputStream(file).use { outputStream ->
                    compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                }
            } finally {
                // Recycled in finally so bitmap memory is freed even if drawing or writing throws.
                recycle()
            }
        }

        bitmap.displayBitmap()
    }

    // With a null sticker nothing is rendered, so only an existing cached file is returned.
    return if (file.exists())
        file
    else {
        warn("Unable to get bitmap for element $stickerJson")
        null
    }
}
