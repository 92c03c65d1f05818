/*
 * Encodes the bitmap into the file stream as PNG or JPEG, depending on the flag.
 */
package com.dorderio.app.model

import android.graphics.Bitmap
import com.dorderio.core.util.useSuspending
import java.io.FileOutputStream

suspend fun compressBitmap(file: FileOutputStream, bitmap: Bitmap, png: Boolean) =
    file.useSuspending {
        bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
    }
