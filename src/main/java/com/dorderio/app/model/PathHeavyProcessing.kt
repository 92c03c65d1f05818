/*
 * Invokes the optional heavy-processing callback, if one is given, with the supplied call; the
 * receiver context is not used.
 */
package com.dorderio.app.model

import android.content.Context
import okhttp3.Call

internal suspend inline fun Context.notifyPathHeavyProcessing(noinline onHeavyProcessing: ((call: Call) -> Unit)?, call: Call) {
    onHeavyProcessing?.invoke(call)
}
