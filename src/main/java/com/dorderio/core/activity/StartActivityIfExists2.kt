/*
 * Same delegation as startActivityIfExists: hands callback, receiver activity and intent to
 * invokeOnActivityExists.
 */
package com.dorderio.core.activity

import android.content.Intent

fun ToolbarActivity.startActivityIfExists2(intent: Intent, onActivityExists: (Intent) -> Unit) {
    ToolbarActivity.invokeOnActivityExists(onActivityExists, this, intent)
}
