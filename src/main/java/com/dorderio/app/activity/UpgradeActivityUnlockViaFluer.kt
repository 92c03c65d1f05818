/*
 * Asks App.FLUER to unlock a feature, passing the given key as "unlock" and this app's scheme
 * string as "scheme" to whichever target is chosen.
 */
package com.dorderio.app.activity

import com.dorderio.businesscards.R
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.openInApp
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.openUrl

suspend fun UpgradeActivity.unlockViaFluer(unlockFeatureViaFluer: String) {
    val scheme = "${getStringRes(R.string.app_scheme)}"

    // Unlock through the installed app when available, otherwise through its web page
    if (App.FLUER.isInstalled(this))
        // This branch joins the raw values into the query text, while the other hands them to
        // buildUrl as a map.
        openInApp(App.FLUER, "unlock?unlock=${unlockFeatureViaFluer}&scheme=$scheme", false)
    else
        openUrl(App.FLUER.buildUrl("unlock", parameters = mapOf("unlock" to unlockFeatureViaFluer, "scheme" to scheme)))
}
