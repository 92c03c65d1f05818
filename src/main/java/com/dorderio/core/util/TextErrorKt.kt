/*
 * Sets and clears an error on a TextView. When the view's grandparent is a TextInputLayout, the
 * layout's error is used; otherwise the TextView's own error is used. Both paths return whether
 * anything actually changed.
 */
package com.dorderio.core.util

import android.widget.TextView
import androidx.annotation.StringRes
import com.dorderio.core.base.getStringRes
import com.google.android.material.textfield.TextInputLayout

fun TextView.clearError(): Boolean {
    return if (parent != null && parent?.parent != null && parent?.parent is TextInputLayout) {
        val tilParent = parent?.parent as TextInputLayout

        // Any error text or the enabled flag counts as a change, so a layout with errorEnabled but
        // no text is still reset.
        val changed = tilParent.error != null || tilParent.isErrorEnabled

        if (changed) {
            tilParent.error = null
            tilParent.isErrorEnabled = false
        }

        changed
    } else {
        val changed = error != null

        if (changed)
            this.error = null

        changed
    }
}

fun TextView.setErrorFromResource(@StringRes textId: Int, requestFocus: Boolean = true) = setErrorText(getStringRes(textId), requestFocus)

fun TextView.setErrorText(text: String, requestFocus: Boolean = true): Boolean {
    var changed = false

    if (parent != null && parent?.parent != null && parent?.parent is TextInputLayout) {
        val tilParent = parent?.parent as TextInputLayout

        // Compares as strings, so setting the same text twice reports no change and leaves the
        // layout untouched.
        if (tilParent.error.toString() != text) {
            tilParent.error = text
            tilParent.isErrorEnabled = true

            changed = true
        }

        // Focus is requested even when the error was already showing.
        if (requestFocus)
            tilParent.requestFocus()
    } else {
        if (error?.toString() != text) {
            error = text

            changed = true
        }

        if (requestFocus)
            requestFocus()
    }

    return changed
}
