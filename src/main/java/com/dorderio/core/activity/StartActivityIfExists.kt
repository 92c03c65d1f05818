/*
 * Delegates to ToolbarActivity.invokeOnActivityExists, passing the callback, this activity and the
 * intent in that order.
 */
package com.dorderio.core.activity

import android.content.Intent

fun ToolbarActivity.startActivityIfExists(intent: Intent, onActivityExists: (Intent) -> Unit) {
    ToolbarActivity.invokeOnActivityExists(onActivityExists, this, intent)
}
