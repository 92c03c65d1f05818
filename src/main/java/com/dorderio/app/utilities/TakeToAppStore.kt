/*
 * Opens a store listing for a package by querying activities that match the AppGallery intent,
 * building the store intent, and then starting it.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import com.dorderio.core.util.backgroundDispatcher
import kotlinx.coroutines.withContext

suspend fun takeToAppStore(context: Context, appGalleryIntent: Intent, packageName: String, referrer: String) {
    val list = context.packageManager.queryIntentActivities(appGalleryIntent, 0)
    // Only the intent building moves to the background dispatcher; the package query above still
    // runs in the caller's context.
    val intent = withContext(backgroundDispatcher()) {
        buildAppStoreIntent(list, packageName, referrer, appGalleryIntent)
    }

    context.startActivity(intent)
}
