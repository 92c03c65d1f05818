/*
 * Suspending helpers that each run one stream operation inside useSuspending on the given
 * Closeable, casting it to the stream type they need. They encode a bitmap to a FileOutputStream,
 * decode an InputStream into a bitmap held in a Ref, or pass an image callback to
 * ImageProvider.writeToStream.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.Closeable
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal suspend fun compressBitmapToStream(closeable: Closeable, bitmap: Bitmap, png: Boolean): Boolean = closeable.useSuspending { bitmap.compress(
  if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
  100,
  it as FileOutputStream
) }

internal suspend fun decodeBitmapFromStream(closeable: Closeable, bitmap: Ref.ObjectRef<Bitmap?>, exifLost: Ref.BooleanRef): Unit = closeable.useSuspending {
  bitmap.element = BitmapFactory.decodeStream(it as InputStream)
  // exifLost is set only when decoding returned a bitmap; otherwise it keeps its prior value.
  if (bitmap.element != null)
    exifLost.element = true
}

internal suspend fun writeImageToStream(closeable: Closeable, image: Ref.ObjectRef<ImageProvider.Companion.ImageCallback?>): Unit = closeable.useSuspending {
  // The Ref must hold a callback before this runs, or the !! throws NullPointerException.
  ImageProvider.writeToStream(image.element!!, it as InputStream, true)
}
