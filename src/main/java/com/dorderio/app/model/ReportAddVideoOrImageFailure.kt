/*
 * Reports a failed video or image add: the callback gets no segment, only the error.
 */
package com.dorderio.app.model

import android.content.Context

internal suspend fun Context.reportAddVideoOrImageFailure(callback: (VideoPart?, Throwable?) -> Unit, e: Throwable?) {
    callback(null, e)
}
