/*
 * Runs the given suspending block in the caller's coroutine and returns once it completes.
 */
package com.dorderio.app

suspend fun invokeAsyncBlock(
        block: suspend () -> Unit
) = block()
