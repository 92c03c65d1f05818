/*
 * Starts rendering by handing the intent straight to handleIntent.
 */
package com.dorderio.app.network

import android.content.Intent

internal suspend fun DownloadProjectService.launchRendering(intent: Intent) {
    handleIntent(intent)
}
