package com.dorderio.app.utilities

import android.content.Context
import android.widget.Toast
import com.dorderio.businesscards.R

/** Tells the user that the app named [appLabel] is not installed on this device. */
fun Context.showAppUnavailable(appLabel: String) {
    Toast.makeText(this, getString(R.string.s_is_not_installed, appLabel), Toast.LENGTH_LONG).show()
}
