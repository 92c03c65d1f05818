package com.dorderio.core.util

import android.widget.Toast

/**
 * The toasts shown through showToastOnUiThread that may still be on screen; callers lock on this
 * object while they read or change the list.
 */
object ToastTracker {
    val currentToasts = mutableListOf<Toast>()
}
