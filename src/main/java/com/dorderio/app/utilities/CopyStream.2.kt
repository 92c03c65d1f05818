/*
 * Copies a byte-array stream's remaining bytes into a file stream and returns copyTo's byte count.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.useSuspending
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import kotlin.io.copyTo

suspend inline fun ByteArrayInputStream.copyStream(fos: FileOutputStream): Long {
    return fos.useSuspending { fos -> this.copyTo(fos) }
}
