/*
 * Copies every byte of an input stream, which must be a ByteArrayInputStream, into an output
 * stream inside useSuspending and returns the byte count.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.useSuspending
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.OutputStream
import kotlin.io.copyTo

private suspend fun copyAndCloseStream(input: Closeable, output: OutputStream): Long =
    input.useSuspending {
        (input as ByteArrayInputStream).copyTo(output)
    }
