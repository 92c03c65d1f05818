package com.dorderio.core.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/*
 * The dispatchers the app refers to by purpose. Blocking work (files, network, database, the
 * preferences) goes to Dispatchers.IO, CPU-bound work to Dispatchers.Default, and completions,
 * callbacks and anything that touches views or WebViews to Dispatchers.Main. Each name is offered
 * both as a property and as a function, because callers use both forms.
 */

// Blocking I/O

val ioDispatcher: CoroutineDispatcher get() = Dispatchers.IO
fun ioDispatcher(): CoroutineDispatcher = Dispatchers.IO

val ioContext: CoroutineDispatcher get() = Dispatchers.IO
fun ioContext(): CoroutineDispatcher = Dispatchers.IO

val io: CoroutineDispatcher get() = Dispatchers.IO
val IO: CoroutineDispatcher get() = Dispatchers.IO

fun dispatcherIO(): CoroutineDispatcher = Dispatchers.IO

val fileDispatcher: CoroutineDispatcher get() = Dispatchers.IO
val diskDispatcher: CoroutineDispatcher get() = Dispatchers.IO
val dbDispatcher: CoroutineDispatcher get() = Dispatchers.IO

/** Analytics events are sent over the network, so they leave the main thread. */
val eventDispatcher: CoroutineDispatcher get() = Dispatchers.IO

// Work that must not run on the main thread and may block (loading, decoding, network)

val backgroundDispatcher: CoroutineDispatcher get() = Dispatchers.IO
fun backgroundDispatcher(): CoroutineDispatcher = Dispatchers.IO

val backgroundContext: CoroutineDispatcher get() = Dispatchers.IO
val background: CoroutineDispatcher get() = Dispatchers.IO
val BACKGROUND: CoroutineDispatcher get() = Dispatchers.IO

/** Used for Picasso's blocking get() and similar one-off tasks. */
val asyncDispatcher: CoroutineDispatcher get() = Dispatchers.IO
fun asyncDispatcher(): CoroutineDispatcher = Dispatchers.IO

// CPU-bound work

val defaultDispatcher: CoroutineDispatcher get() = Dispatchers.Default
fun defaultDispatcher(): CoroutineDispatcher = Dispatchers.Default

val defaultContext: CoroutineDispatcher get() = Dispatchers.Default
val cpuDispatcher: CoroutineDispatcher get() = Dispatchers.Default
val computeDispatcher: CoroutineDispatcher get() = Dispatchers.Default

// Completions, callbacks and UI work

/** Where request completions are delivered. */
val completionDispatcher: CoroutineDispatcher get() = Dispatchers.Main
fun completionDispatcher(): CoroutineDispatcher = Dispatchers.Main

/** Where the second completion after a failed first one is delivered. */
val errorDispatcher: CoroutineDispatcher get() = Dispatchers.Main

/** Where a retried completion is delivered. */
val fallbackDispatcher: CoroutineDispatcher get() = Dispatchers.Main

val dispatcher: CoroutineDispatcher get() = Dispatchers.Main
fun dispatcher(): CoroutineDispatcher = Dispatchers.Main

/** WebView and service callbacks that must run on the main thread. */
fun appDispatcher(): CoroutineDispatcher = Dispatchers.Main

val dispatcherForNavigation: CoroutineDispatcher get() = Dispatchers.Main

/** For UI work such as adding stickers to the editor. */
fun coroutineDispatcher(): CoroutineDispatcher = Dispatchers.Main
fun createDispatcher(): CoroutineDispatcher = Dispatchers.Main

/** Runs at once when already on the main thread. */
val immediateDispatcher: CoroutineDispatcher get() = Dispatchers.Main.immediate
