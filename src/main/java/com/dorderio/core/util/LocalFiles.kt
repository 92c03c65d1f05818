package com.dorderio.core.util

import android.net.Uri
import java.io.File

/** The local file this path or file:// address names. */
fun String.toLocalFile(): File =
    if (startsWith("file:", ignoreCase = true)) File(Uri.parse(this).path ?: removePrefix("file://")) else File(this)

fun File.toFileUri(): Uri = Uri.fromFile(this)
