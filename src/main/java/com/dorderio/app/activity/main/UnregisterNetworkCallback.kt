/*
 * Unregisters a network callback from the ConnectivityManager that NotificationUtils gives for
 * this context.
 */
package com.dorderio.app.activity.main

import android.content.Context
import android.net.ConnectivityManager
import com.dorderio.core.util.NotificationUtils

fun unregisterNetworkCallback(applicationContext: Context, callback: ConnectivityManager.NetworkCallback) {
    // Android throws IllegalArgumentException here if the callback is not currently registered.
    NotificationUtils.getConnectivityManager(applicationContext).unregisterNetworkCallback(callback)
}
