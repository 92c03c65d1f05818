/*
 * Lists the app tasks that the activity manager reports for this app.
 */
package com.dorderio.app.utilities

import android.app.ActivityManager
import android.content.Context
import com.dorderio.core.util.activityManager

internal fun Context.foreignTasks(): List<ActivityManager.AppTask> = activityManager().appTasks
