/*
 * Decodes a base64 string and copies the resulting bytes into the given output stream, with each
 * stream wrapped in useSuspending.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.decodeBase64
import com.dorderio.core.util.useSuspending
import java.io.ByteArrayInputStream
import java.io.OutputStream

suspend fun writeBase64ToStream(stream: OutputStream, base64: String) =
            stream.useSuspending {
                // The whole string is decoded into one byte array before any copying starts.
                ByteArrayInputStream(base64.decodeBase64()).useSuspending { input ->
                    input.copyTo(stream)
                }
            }
