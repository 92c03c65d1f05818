package com.dorderio.app.utilities

/**
 * The running app, as opposed to the other apps in [App].
 */
object CurrentApp {

    fun appName(): String = AppInfo.appName

    val app: App get() = App.THIS
}
