package com.dorderio.core.util

import android.widget.TextView
import androidx.annotation.StringRes

/*
 * Error messages on text fields, shown and cleared through TextErrorKt.kt: on the TextInputLayout a field sits in, or
 * else on the field itself.
 */

fun TextView.showError(message: CharSequence?) {
    if (message == null) clearError() else setErrorText(message.toString())
}

fun TextView.showError(@StringRes message: Int) = setErrorFromResource(message)

fun TextView.showErrorRes(@StringRes message: Int) = setErrorFromResource(message)

fun TextView.setErrorRes(@StringRes message: Int) = setErrorFromResource(message)

fun TextView.showErrorText(message: CharSequence?) = showError(message)

/** Clears the errors of several fields at once. */
object TextErrors {
    fun clearAll(vararg fields: TextView) = FieldErrorClearer.clearErrors(*fields)
}

object TextFields {
    fun clearErrors(vararg fields: TextView) = FieldErrorClearer.clearErrors(*fields)
}
