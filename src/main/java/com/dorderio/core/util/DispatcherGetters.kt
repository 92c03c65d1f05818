package com.dorderio.core.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/*
 * Getter-style names for the dispatchers. They live apart from the ioDispatcher property, whose
 * JVM getter is also named getIoDispatcher.
 */

fun getIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

fun getMainDispatcher(): CoroutineDispatcher = Dispatchers.Main

fun getMainImmediateDispatcher(): CoroutineDispatcher = Dispatchers.Main.immediate
