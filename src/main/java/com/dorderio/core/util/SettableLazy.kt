/*
 * Acts as a Lazy that runs initializer on the first read of value and caches the result. A
 * delegated var can overwrite the cached value through setValue.
 */
package com.dorderio.core.util

import kotlin.reflect.KProperty

class SettableLazy<T>(private val initializer: () -> T) : Lazy<T> {
    private var cachedValue: T? = null

    override val value: T
        get() {
            val cv = cachedValue
            // A cached null counts as uninitialized, so an initializer that returns null runs
            // again on every read.
            return if (cv == null) {
                initializer().also {
                    cachedValue = it
                }
            } else {
                cv
            }
        }

    override fun isInitialized() = cachedValue != null

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        cachedValue = value
    }
}
