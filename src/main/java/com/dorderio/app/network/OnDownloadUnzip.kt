/*
 * Streams each ZIP entry into a file created by the download's format, skipping or renaming
 * entries by page index. Each written path is appended to the caller's paths list and registered
 * as a completed download. The result is Unit once entries run out, or an empty list if an output
 * stream cannot be opened or a ZipException occurs.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.core.util.NotificationUtils
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.ioDispatcher
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.withContext

internal suspend fun OnDownload.unzipEntries(
    zis: ZipInputStream,
    it: Context,
    rawPdf: Boolean,
    deliveredPages: List<Int>?,
    projectTitleWithoutFileSeparators: String,
    nameAndExtensionRegex: Regex,
    zipFile: File,
    paths: MutableList<String>
): Any {
    // Counts only entries whose stripped name is non-empty, so directory entries such as "a/"
    // never shift page indices.
    var i = 0

    return zis.use { zisn ->
        val id = NotificationUtils.getDownloadManager(it)

        while (true) {
            try {
                val ze = zisn.nextEntry ?: break
                val name = ze.name ?: break

                val n = if (name.contains('/'))
                    name.substringAfter('/', "")
                else
                    name

                // For raw PDFs with a page list, only entries whose index appears in
                // deliveredPages are written; otherwise every named entry is.
                if (n.isNotEmpty() && (!rawPdf || deliveredPages == null || i in deliveredPages)) {
                    var fileName = n

                    if (!(projectTitleWithoutFileSeparators.isEmpty() || !nameAndExtensionRegex.matches(n)))
                        // With title "Book", a non-raw download and deliveredPages [4, 7], entry i
                        // = 1 is named "Book_8"; without a page list it would be "Book_2".
                        fileName = "${projectTitleWithoutFileSeparators}_${(if (!rawPdf && deliveredPages != null) deliveredPages.getOrNull(i) ?: i else i) + 1}"

                    val (f, l) = format.createFile(it, fileName)

                    // Without a content URI the entry goes to a plain file stream
                    val outputStream = if (l != null) {
                        val resolver = it.contentResolver ?: return@use emptyList<String>()
                        resolver.openOutputStream(l) ?: return@use emptyList<String>()
                    } else
                        FileOutputStream(f)

                    withContext(ioDispatcher) {
                        outputStream.use { os -> zisn.copyTo(os) }
                    }

                    paths += f.path
                    info("Unzipped $n to ${f.path}")

                    OnDownload.addCompletedDownload(id, f)
                } else
                    info("Unzip skipped $n")

                if (n.isNotEmpty()) ++i
            } catch (e: ZipException) {
                error(Exception("Failed to unzip due to zip path traversal"))
                return@use emptyList<String>()
            }
        }

        Unit
    }
}
