/*
 * Invokes the optional heavy-processing callback, if one is given, with a null call; the receiver
 * context is not used.
 */
package com.dorderio.app.model

import android.content.Context
import okhttp3.Call

internal suspend inline fun Context.notifyMediaPathHeavyProcessing(noinline onHeavyProcessing: ((call: Call?) -> Unit)?) {
    onHeavyProcessing?.invoke(null)
}
