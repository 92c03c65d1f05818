/*
 * Forwards the given intent to the service's handleIntent unchanged.
 */
package com.dorderio.app.network

import android.content.Intent

private fun DownloadProjectService.dispatchIntentOnMain(intent: Intent) {
        handleIntent(intent)
    }
