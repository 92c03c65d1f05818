package com.dorderio.app.utilities.test

/**
 * A test key that has a dynamic part inserted before the last part of [baseKey].
 * String is specified in [baseKey] property in form <part1>.<part2>: <part1>.[%s].<part2>
 */
open class NestedTestKey : PlaceholderTestKey() {

    /**
     * For baseKey "a.b.c" this gives "a.b.%s.c"; a baseKey without a dot repeats itself on both
     * sides of the placeholder.
     */
    private val placeholderKey = "${baseKey.substringBeforeLast('.')}.%s.${baseKey.substringAfterLast('.')}"

    override fun key(vararg args: Any?): String = key(placeholderKey, *args)
}
