package com.dorderio.app.fragments.tour

import android.app.Activity

/** Starts [this] screen anew with the same intent, without transition (e.g. after a theme change). */
fun Activity.restart() {
    finish()
    startActivity(intent)
    overridePendingTransition(0, 0)
}
