package com.dorderio.app.activity.main

import android.graphics.Bitmap
import com.dorderio.core.util.useSuspending
import java.io.Closeable
import java.io.FileOutputStream

/** Writes the bitmap as a JPEG into this stream and closes it. */
private suspend fun Closeable.compressBitmapTo(bitmap: Bitmap) =
    useSuspending { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it as FileOutputStream) }
