/*
 * Makes a task-restart intent for the package's launch component, falling back to this activity's
 * component.
 */
package com.dorderio.core.activity

import android.content.Intent

inline fun ToolbarActivity.restartIntent() = Intent.makeRestartActivityTask(
    packageManager.getLaunchIntentForPackage(packageName)?.component ?: componentName
)
