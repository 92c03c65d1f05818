package com.dorderio.app.utilities.test

import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuItemCompat

/**
 * A base class for test keys that have dynamic parts.
 */
abstract class PlaceholderTestKey : TestKey() {

    /**
     * Redeclared here so subclasses keep the plain key alongside the formatting overloads.
     */
    override val key get() = super.key

    /**
     * Builds the key, filling in its placeholder with [args]
     */
    abstract fun key(vararg args: Any?): String

    fun key(placeholderKey: String, vararg args: Any?): String {
        // All args collapse into the single %s, joined by dots: args (1, "x") give "1.x"; no args
        // leave an empty part.
        return String.format(placeholderKey, args.joinToString("."))
    }

    /**
     * Set key for a [view] as a content description with optional [args] to fill in the placeholder
     * String is created with [String.format] function
     */
    fun set(view: View?, vararg args: Any?) {
        view?.contentDescription = key(*args)
    }

    fun set(item: MenuItem?, vararg args: Any?) {
        if (item != null)
            MenuItemCompat.setContentDescription(item, key(*args))
    }

    /**
     * Kept so calls without args still pick the unformatted base key.
     */
    override fun set(view: View?) = super.set(view)
    override fun set(item: MenuItem?) = super.set(item)
}
