package com.dorderio.core.util

import kotlin.jvm.internal.Intrinsics

/**
 * Returns the iterator of the receiver after checking that neither it nor [function] is `null`, reporting a missing
 * one under [iterableName] or [functionName] respectively.
 */
@Suppress("UNCHECKED_CAST")
inline fun <T> Iterable<*>?.iterateWith(iterableName: String?, noinline function: ((T) -> Any?)?, functionName: String?): Iterator<T> {
    // Either parameter being null throws with its given name before any iteration starts.
    Intrinsics.checkNotNullParameter(this, iterableName)
    Intrinsics.checkNotNullParameter(function, functionName)
    // The cast is unchecked, so wrong element types fail only when elements are used.
    return this!!.iterator() as Iterator<T>
}
