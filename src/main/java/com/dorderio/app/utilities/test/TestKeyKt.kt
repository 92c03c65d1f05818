@file:JvmName("TestKeyKt")

package com.dorderio.app.utilities.test

import android.view.View

/**
 * Clears the content description of a [view]
 */
fun resetTestKey(view: View?) {
    // Pass null here so a recycled view does not keep a stale key.
    view?.contentDescription = null
}
