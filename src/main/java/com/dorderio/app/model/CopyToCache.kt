/*
 * Copies every byte of this input stream into the cache file, replacing its contents, with both
 * streams wrapped in useSuspending.
 */
package com.dorderio.app.model

import com.dorderio.core.util.useSuspending
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

internal suspend fun InputStream.copyToCache(cache: File) =
    useSuspending { bis ->
        FileOutputStream(cache).useSuspending { out -> bis.copyTo(out) }
    }
