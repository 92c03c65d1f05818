/*
 * Shows an indeterminate progress notification for the key, with its text taken from string
 * resource res.
 */
package com.dorderio.app.network

import com.dorderio.core.base.getStringRes

private suspend fun runWithService(ds: DownloadProjectService, key: String, res: Int) {
    ds.showProgressNotification(key, text = getStringRes(res), indeterminate = true)
}
