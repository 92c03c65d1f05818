/*
 * Keeps toasts in a weak-keyed set, so collected toasts drop out automatically.
 */
package com.dorderio.core.util

import android.widget.Toast
import java.util.Collections
import java.util.WeakHashMap

object ToastRegistry {
    val toasts = Collections.newSetFromMap(WeakHashMap<Toast, Boolean>())
}
