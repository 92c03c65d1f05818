/*
 * Reads an image stream's pixel width and height into the activity's display fields without
 * decoding the pixels.
 */
package com.dorderio.app.utilities

import android.graphics.BitmapFactory
import com.dorderio.core.util.useSuspending
import java.io.InputStream

suspend fun CropImageActivity.readImageBounds(stream: InputStream) = stream.useSuspending {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Because inJustDecodeBounds is set, decodeStream returns null and only fills outWidth and
    // outHeight; if the data can't be decoded, both stay at -1.
    BitmapFactory.decodeStream(it, null, options)

    displayWidth = options.outWidth
    displayHeight = options.outHeight
}
