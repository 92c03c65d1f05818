/*
 * Returns the given package's launch intent, or null when it has none.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent

internal fun redirectToLaunchIntent(activity: Activity, packageName: String): Intent? =
    activity.packageManager.getLaunchIntentForPackage(packageName)
