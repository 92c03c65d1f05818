package com.dorderio.app.utilities

import android.app.Activity

/** Whether the screen was opened from the settings, which are then shown again when it closes. */
fun Activity.shouldReturnToSettings(): Boolean = intent.getBooleanExtra("argReturnToSettings", false)
