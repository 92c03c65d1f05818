package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.businesscards.R

/**
 * Shows the logo of the current company, or the app's full logo without one; [andAppShortcut]
 * also refreshes the app shortcut icon with it.
 */
fun ImageView.loadAppLogo(andAppShortcut: Boolean) =
    showCompanyLogo(andAppShortcut, null, R.drawable.app_logo_full, null)
