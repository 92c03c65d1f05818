package com.dorderio.app.network

import android.app.Activity
import com.dorderio.app.utilities.Analytics

/**
 * Reports that the preview at [brokenUrl] could not be loaded while the one at [workingUrl], on the
 * alternative host, could.
 */
fun reportBrokenImage(activity: Activity?, brokenUrl: String, workingUrl: String) {
    if (activity == null) return
    Analytics.logEvent("Broken image", mapOf("url" to brokenUrl, "fallback" to workingUrl))
}
