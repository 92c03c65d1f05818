/*
 * Reads the app context's current network status and passes it to onNetworkStatus.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.networkStatus

suspend fun setUpEditorEventListeners15(activity: DesignEditorActivity) =
    activity.onNetworkStatus(activity.applicationContext.networkStatus())
