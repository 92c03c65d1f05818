/*
 * Predicate that returns true only when the value is a CompoundButton, and false for null.
 */
package com.dorderio.app.fragments.create

import android.widget.CompoundButton

object CompoundButtonFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is CompoundButton
}
