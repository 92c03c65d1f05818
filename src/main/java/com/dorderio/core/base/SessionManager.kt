package com.dorderio.core.base

import android.app.Activity

/**
 * Holds what starts a signed-in session from a screen that was opened to start one.
 */
object SessionManager {

    fun interface Starter {
        /**
         * With [autoEnter] the session opens without asking the user first.
         */
        fun startSession(activity: Activity, autoEnter: Boolean)
    }

    var starter: Starter? = null
}
