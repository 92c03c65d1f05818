package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface

/**
 * Session and sign-in settings keyed by this app, as read by the intro screen.
 */
object CookiesKt {

    /** The micro app this build is; see [currentMicroApp]. */
    val microApp: MicroApp? get() = currentMicroApp()

    /** Key of this app's entry in the "auth" section of the remote config. */
    fun authProviderKey(): String = cookieAppName

    /**
     * Starts the usage session; [offline] records that it runs without a signed-in account, so the
     * session is kept local until the user signs in.
     */
    fun startSession(context: Context, offline: Boolean) {
        if (offline)
            defaultPrefs().edit().putBoolean("offline_mode", true).apply()

        Session.start(context)
    }

    /** The cookie notice's "ignore" button only closes it. */
    @JvmStatic
    fun onIgnoreDialogClicked(dialog: DialogInterface): Any {
        dialog.dismiss()
        return Unit
    }

    @JvmStatic
    fun onDismissDialogClicked(dialog: DialogInterface): Any {
        dialog.dismiss()
        return Unit
    }
}
