package com.dorderio.app.network

import com.dorderio.core.util.useSuspending
import java.io.FileInputStream
import java.util.zip.ZipOutputStream

/** Copies this file's bytes into the current entry of [zos] and closes this stream. */
suspend fun FileInputStream.onDownloadZipEntryCopy(zos: ZipOutputStream): Long = useSuspending {
    // copyTo does not close zos, so later entries can still be written.
    it.copyTo(zos)
}
