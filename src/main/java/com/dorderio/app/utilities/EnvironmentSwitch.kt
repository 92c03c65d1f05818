package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.AppConfig
import com.dorderio.core.util.addBreadcrumb

/**
 * Points the app at the server environment [override] (the stored environment override; empty for
 * the default one). With [restart] and an [activity], the app restarts so every screen uses it.
 */
fun manuallySwitch(activity: Activity?, restart: Boolean, override: String) {
    AppConfig.envOverride = override.isNotEmpty()
    addBreadcrumb("Environment switched to ${override.ifEmpty { "default" }}")
    if (restart && activity != null) restartApp(activity)
}
