/*
 * Adds shorthands that give an AlertBuilder's negative and positive buttons the platform's stock
 * cancel and OK labels.
 */
package com.dorderio.core.util

import android.content.DialogInterface

fun AlertBuilder<*>.cancelButton(handler: (DialogInterface) -> Unit) {
    negativeButton(android.R.string.cancel, handler)
}

fun AlertBuilder<*>.positiveButton(handler: (DialogInterface) -> Unit) {
    positiveButton(android.R.string.ok, handler)
}
