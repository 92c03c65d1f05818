/*
 * Compresses a bitmap into an output stream as JPEG or PNG and then recycles it. The quality comes
 * from the export setting string, except for the pixel-sized JPEG case below.
 */
package com.dorderio.app.network

import android.graphics.Bitmap
import com.dorderio.app.model.Dimensions
import com.dorderio.core.util.intOrNull
import com.dorderio.core.util.useSuspending
import java.io.OutputStream

private suspend fun compressWholeBitmap(stream: OutputStream, wholeWebViewBitmap: Bitmap, format: Format, exportQuality: String, dimensions: Dimensions) {
    stream.useSuspending { out ->
        // Pixel-sized JPEGs at the format's default quality are compressed with quality 95
        val createQuality = if (exportQuality == format.defaultQuality && format == Format.JPG && dimensions.unit == "px") 95
        else exportQuality.intOrNull()!!

        // Any format other than JPG is written as PNG.
        wholeWebViewBitmap.compress(
            if (format == Format.JPG) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
            createQuality,
            out
        )

        // The bitmap is recycled here, so callers must not use it after this call.
        wholeWebViewBitmap.recycle()
    }
}
