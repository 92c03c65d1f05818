package com.dorderio.app.utilities

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.dorderio.businesscards.R
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert

/**
 * Asks the user to install Fluer, where a feature unlocked through a link is used; OK opens its
 * store page. Returns the dialog shown, or null when none could be shown.
 */
fun Activity.showInstallAppDialog(): AlertDialog? =
    createMessageAlert(getString(R.string.install_fluer_and_remove_the_background_once_for_free)) {
        setPositiveButton { openAppInStore(App.FLUER.packageName, referrer = "utm_source=$packageName") }
        setCancelButton {}
    }.showAlert()
