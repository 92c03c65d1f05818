/*
 * Clears the error state on each given text view in one call.
 */
package com.dorderio.core.util

import android.widget.TextView

object FieldErrorClearer {
    fun clearErrors(vararg fields: TextView) {
        fields.forEach { it.clearError() }
    }
}
