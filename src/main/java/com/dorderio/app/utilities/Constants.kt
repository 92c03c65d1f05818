package com.dorderio.app.utilities

import com.dorderio.app.AppConfig

/**
 * Names, contact and asset addresses used by the print, export and history screens.
 */
object Constants {

    val appName: String get() = AppInfo.appName

    val brandName: String get() = AppInfo.appName

    /** The address users are asked to write to when something fails. */
    val support: String get() = SupportContact.email

    /**
     * Where the version history previews of a project are kept, by format key; "%s" takes the
     * package of the app that made the project. Formats without their own entry use the default.
     */
    val urlFormats: Map<String, String> = mapOf(
        "video" to "${AppConfig.JSON_STATIC_ASSETS_URL}videos/%s/history/",
        "pdf" to "${AppConfig.JSON_STATIC_ASSETS_URL}pdfs/%s/history/"
    ).withDefault { "${AppConfig.JSON_STATIC_ASSETS_URL}designs/%s/history/" }
}
