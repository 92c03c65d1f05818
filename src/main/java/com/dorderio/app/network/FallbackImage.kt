package com.dorderio.app.network

import android.app.Activity
import com.dorderio.core.util.warn

/** A page image failed at [imageUrl] and loaded from [fallbackUrl]; logged so the broken address can be found. */
fun onFallbackImageUsed(activity: Activity?, imageUrl: String, fallbackUrl: String) {
    warn("${activity?.javaClass?.simpleName ?: "Screen"}: $imageUrl failed, $fallbackUrl used")
}
