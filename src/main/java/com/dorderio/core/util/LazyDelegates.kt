package com.dorderio.core.util

/** A lazy property that can also be set; see [SettableLazy]. */
fun <T> settableLazy(initializer: () -> T): SettableLazy<T> = SettableLazy(initializer)
