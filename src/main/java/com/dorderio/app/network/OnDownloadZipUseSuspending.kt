package com.dorderio.app.network

import android.os.Build
import com.dorderio.core.util.info
import com.dorderio.core.util.useSuspending
import java.io.File
import java.io.FileInputStream
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes every file in [paths] as its own entry into this zip stream, closing the stream when done. */
suspend fun ZipOutputStream.onDownloadZipUseSuspending(paths: List<String>, zipFile: File) {
    // The receiver is closed after the loop even if a file fails, so a partial archive is left
    // behind on error.
    useSuspending { zos ->
        paths.forEach { path ->
            val file = File(path)
            // Entries use the bare file name, so two paths with the same name would produce
            // duplicate entries and putNextEntry throws.
            val entry = ZipEntry(file.name)
            // FileTime is only available from API 26 onwards
            if (Build.VERSION.SDK_INT < 26) entry.time = file.lastModified()
            else entry.setLastModifiedTime(FileTime.from(file.lastModified(), TimeUnit.MILLISECONDS))
            // Each entry must be opened before copying and closed after, or bytes land in the
            // wrong entry.
            zos.putNextEntry(entry)
            FileInputStream(file).onDownloadZipEntryCopy(zos)
            zos.closeEntry()
            info("Zipped $entry from $path to ${zipFile.path}")
        }
    }
}
