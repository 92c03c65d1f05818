/*
 * Encodes the SVG text as UTF-8 and copies it into the file stream, closing both streams, and
 * returns the number of bytes copied.
 */
package com.dorderio.app.network

import com.dorderio.core.util.useSuspending
import java.io.ByteArrayInputStream
import java.io.FileOutputStream

internal suspend fun writeSvg(fos: FileOutputStream, svg: String): Long =
    fos.useSuspending {
        val svgData = svg.toByteArray(Charsets.UTF_8)
        val dataInputStream = ByteArrayInputStream(svgData)

        dataInputStream.useSuspending { it.copyTo(fos) }
    }
