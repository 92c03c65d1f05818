/*
 * Starts the activity that the passed intent describes, from the given context.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.shareAssembledVideo(context: Context, intent: Intent) {
    context.startActivity(intent)
}
