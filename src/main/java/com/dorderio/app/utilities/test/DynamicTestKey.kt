package com.dorderio.app.utilities.test

/**
 * A test key that has a single dynamic part, a replacement for single [%s] placeholder.
 * String is specified in [baseKey] property: [baseKey].[%s]
 */
open class DynamicTestKey : PlaceholderTestKey() {

    /**
     * Built from baseKey during construction, so a nested object such as animations.x yields
     * "animations.x.%s".
     */
    private val placeholderKey = "$baseKey.%s"

    override fun key(vararg args: Any?): String = key(placeholderKey, *args)
}
