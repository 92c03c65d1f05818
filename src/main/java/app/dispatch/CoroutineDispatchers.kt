package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the repositories, view models and screens run their work on, injected under
 * @Named("Dispatchers") so tests can hand in their own.
 */
open class CoroutineDispatchers(
    /** The UI thread. */
    val main: CoroutineDispatcher = Dispatchers.Main,
    /** Blocking I/O: network, files, preferences. */
    val io: CoroutineDispatcher = Dispatchers.IO,
    /** CPU-bound work such as parsing. */
    val default: CoroutineDispatcher = Dispatchers.Default
)
