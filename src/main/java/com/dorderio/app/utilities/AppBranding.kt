package com.dorderio.app.utilities

/**
 * Name of the app as shown in permission prompts and titles.
 */
object AppBranding {

    fun appName(): String = AppInfo.appName
}
