/*
 * Starts the Google client sign-in once, after prepareSignIn; it sets the future PDF fonts flag
 * when rights exist but are not kept.
 */
package com.dorderio.app

import com.dorderio.app.utilities.hasPdfFontsRights
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.setFlag

suspend fun SignIn.onClientSignInSelected() {
    if (signInEnabled) {
        signInEnabled = false
        prepareSignIn {
            if (!keepsPdfFontsRights() && hasPdfFontsRights())
                userPrefs().setFlag("prefsKeyHasAllFuturePdfFontsRights")

            googleClient.startSignIn(activity)
        }
    }
}
