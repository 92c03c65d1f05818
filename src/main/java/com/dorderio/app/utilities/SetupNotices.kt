package com.dorderio.app.utilities

import android.app.Activity
import android.widget.Toast
import com.dorderio.app.Dorderio
import com.dorderio.businesscards.R
import com.google.firebase.FirebaseApp

/**
 * Reminds the user, as the setup screen closes, that the account setup is not finished yet;
 * [reason] says which flow left it.
 */
fun Activity.showSetupNotice(reason: String) {
    Analytics.track("Setup notice", mapOf("reason" to reason))
    Toast.makeText(applicationContext, R.string.finish_setting_up_your_account, Toast.LENGTH_LONG).show()
}

/** Starts Google's services (Firebase) for the app if they are not running yet. */
fun initGoogleServices() {
    val context = Dorderio.instance
    if (FirebaseApp.getApps(context).isEmpty())
        FirebaseApp.initializeApp(context)
}
