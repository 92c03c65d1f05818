/*
 * Suspend handler that reports a failed state fetch by passing null to its callback.
 */
package com.dorderio.app.utilities

import android.content.Context

class FetchStatesFailureHandler(
    private val callback: (Map<String, String>?) -> Unit
) : suspend (Context) -> Unit {
    override suspend fun invoke(context: Context) {
        callback(null)
    }
}
