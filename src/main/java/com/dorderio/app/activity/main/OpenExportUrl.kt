/*
 * Passes the export URL on to the given installed app for sharing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App

suspend fun DesignEditorActivity.openExportUrl(installedApp: App, url: String?) {
    shareToApp(installedApp, url)
}
