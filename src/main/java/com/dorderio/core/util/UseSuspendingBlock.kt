/*
 * Runs block on Dispatchers.IO inside use, closing the receiver even when block throws.
 */
package com.dorderio.core.util

import java.io.Closeable
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend inline fun <T : Closeable?, R> T.useSuspending(crossinline block: suspend (T) -> R): R =
    withContext(Dispatchers.IO) { use { block(it) } }
