/*
 * Runs the callback with the given call, using this context as its receiver.
 */
package com.dorderio.core.util

import android.content.Context
import okhttp3.Call

private fun Context.fileFromHeavyProcessing(call: Call, onHeavyProcessing: (Context.(Call) -> Unit)) {
    onHeavyProcessing(this, call)
}
