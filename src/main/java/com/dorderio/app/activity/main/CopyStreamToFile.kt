/*
 * Copies an in-memory byte stream into a file inside nested useSuspending blocks.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.useSuspending
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

suspend fun ByteArrayInputStream.copyStreamToFile(file: File): Long =
    useSuspending { stream ->
        FileOutputStream(file).useSuspending {
            // copyTo returns the number of bytes written.
            stream.copyTo(it)
        }
    }
