package com.dorderio.app.utilities.test

import com.dorderio.core.util.normalizedTitle

/**
 * A test key that have a single dynamic part - a replacement for single %s placeholder.
 * Dynamic part will be normalized from a string provided at runtime, with spaces removed
 *
 * String is specified in [baseKey] property: [baseKey]%s
 */
open class NormalizedDynamicTestKey : PlaceholderTestKey() {

    /**
     * No dot separates baseKey from the dynamic part, unlike DynamicTestKey.
     */
    private val placeholderKey = "$baseKey%s"

    /**
     * Each argument is normalized and its spaces removed before joining; a null argument becomes
     * "null" once formatted.
     */
    override fun key(vararg args: Any?): String = key(placeholderKey, *args.map { it?.toString()?.normalizedTitle()?.replace(" ", "") }.toTypedArray())
}
