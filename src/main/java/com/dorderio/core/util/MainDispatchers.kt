package com.dorderio.core.util

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.withContext

/*
 * Named dispatchers for the main (UI) thread and for network and upload work. Each name is offered as a value and,
 * where callers call it, as a function returning the same dispatcher.
 */

/** The main (UI) thread dispatcher. */
val mainDispatcher: MainCoroutineDispatcher get() = Dispatchers.Main

fun mainDispatcher(): MainCoroutineDispatcher = Dispatchers.Main

/** The UI thread dispatcher; the same thread as [mainDispatcher]. */
val uiDispatcher: MainCoroutineDispatcher get() = Dispatchers.Main

fun uiDispatcher(): MainCoroutineDispatcher = Dispatchers.Main

val mainThreadDispatcher: MainCoroutineDispatcher get() = Dispatchers.Main

@Suppress("ObjectPropertyName")
@get:JvmName("getCapitalizedMainDispatcher")
val MainDispatcher: MainCoroutineDispatcher get() = Dispatchers.Main

@Suppress("ObjectPropertyName")
val Main: MainCoroutineDispatcher get() = Dispatchers.Main

val ui: MainCoroutineDispatcher get() = Dispatchers.Main

val mainContext: MainCoroutineDispatcher get() = Dispatchers.Main

val uiContext: MainCoroutineDispatcher get() = Dispatchers.Main

fun uiContext(): MainCoroutineDispatcher = Dispatchers.Main

/** Dispatcher of the long-lived scopes of services. */
val scopeDispatcher: MainCoroutineDispatcher get() = Dispatchers.Main

/**
 * The main thread dispatcher that runs the block right away, without a trip through the message queue, when the caller
 * already is on the main thread.
 */
val mainImmediateDispatcher: MainCoroutineDispatcher get() = Dispatchers.Main.immediate

val uiImmediate: MainCoroutineDispatcher get() = Dispatchers.Main.immediate

fun uiNowDispatcher(): MainCoroutineDispatcher = Dispatchers.Main.immediate

/** Dispatcher for network requests, which block their thread while waiting. */
val networkDispatcher: CoroutineDispatcher get() = Dispatchers.IO

fun networkDispatcher(): CoroutineDispatcher = Dispatchers.IO

val networkContext: CoroutineDispatcher get() = Dispatchers.IO

@Suppress("ObjectPropertyName")
val NETWORK: CoroutineDispatcher get() = Dispatchers.IO

/** Dispatcher for file uploads. */
val uploadDispatcher: CoroutineDispatcher get() = Dispatchers.IO

/** One limited view per dispatcher and limit, so that every caller with the same pair shares the same limit. */
private val limitedDispatchers = ConcurrentHashMap<Pair<CoroutineDispatcher, Int>, CoroutineDispatcher>()

/**
 * Runs [block] on [dispatcher] with at most [parallelism] blocks of the same dispatcher and limit running at once.
 */
suspend fun <T> withLimitedDispatcher(
    dispatcher: CoroutineDispatcher,
    parallelism: Int,
    block: suspend CoroutineScope.() -> T
): T = withContext(
    limitedDispatchers.getOrPut(dispatcher to parallelism) { dispatcher.limitedParallelism(parallelism) },
    block
)
