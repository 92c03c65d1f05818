package com.dorderio.core.util

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Lets the screen turn with the device again. */
fun Activity.unlockOrientation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

/** Whether the permission request just answered was refused. */
fun wasPermissionJustDenied(grantResults: IntArray): Boolean =
    grantResults.isNotEmpty() && grantResults.any { it != PackageManager.PERMISSION_GRANTED }

/** Shows the status and navigation bars again after a full screen mode hid them. */
fun Activity.showSystemUi() {
    WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
}
