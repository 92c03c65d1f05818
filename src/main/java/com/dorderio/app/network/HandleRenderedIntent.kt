/*
 * Passes an intent straight to DownloadProjectService.handleIntent and returns its result.
 */
package com.dorderio.app.network

import android.content.Intent

fun downloadProjectHandleRenderedIntent(downloadProjectService: DownloadProjectService, intent: Intent) = downloadProjectService.handleIntent(intent)
