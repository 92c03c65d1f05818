/*
 * Keeps pinging only while keepPinging is true; cancelByTag is skipped when keepPinging is false.
 */
package com.dorderio.app.network

private suspend fun DownloadProjectService.shouldKeepPinging(service: NotificationService, key: String, requestId: String): Boolean =
    ((keepPinging(service, key) && cancelByTag(requestId).not()))
