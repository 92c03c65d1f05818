package com.dorderio.app.utilities

import android.app.Activity

/**
 * Whether [activity] can no longer be used (it is finishing or destroyed), so it should just close
 * instead of showing any further prompt.
 */
fun shouldFinishForUsage(activity: Activity): Boolean = activity.isFinishing || activity.isDestroyed
