package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * A copy of [pdf] named [fileName] (".pdf" added when missing), so it is uploaded under the
 * project's file name; the copy is remembered in [deviceStorageSp] for the original path.
 */
fun Context.preparePdf(pdf: File, fileName: String, deviceStorageSp: SharedPreferences): File {
    val name = if (fileName.endsWith(".pdf", ignoreCase = true)) fileName else "$fileName.pdf"
    val target = File(File(cacheDir, "pdf_temp").apply { mkdirs() }, name.replace('/', '_'))
    if (target.canonicalPath != pdf.canonicalPath) pdf.copyTo(target, overwrite = true)
    deviceStorageSp.edit().putString("prefsKeyPreparedPdfFor_${pdf.path}", target.path).apply()
    return target
}
