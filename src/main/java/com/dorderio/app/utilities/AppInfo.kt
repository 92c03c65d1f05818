package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes

/**
 * The names this app shows for itself: its label from the app_name resource and the name under
 * which its support team signs.
 */
object AppInfo {

    val appName: String get() = getStringRes(R.string.app_name)

    fun appName(): String = appName

    /** Support answers as the app's team, e.g. "Contact Dorderio". */
    val supportName: String get() = appName
}
