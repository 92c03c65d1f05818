/*
 * Declares one query for whether an implementer is currently checked.
 */
package com.dorderio.app.widget

interface Checkable2 {
    fun isChecked(): Boolean
}
