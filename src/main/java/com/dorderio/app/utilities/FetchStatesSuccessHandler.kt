/*
 * Suspend handler that passes its stored state map to the callback when invoked; the Context goes
 * unused.
 */
package com.dorderio.app.utilities

import android.content.Context

class FetchStatesSuccessHandler(
    private val callback: (Map<String, String>?) -> Unit,
    private val states: Map<String, String>
) : suspend (Context) -> Unit {
    override suspend fun invoke(context: Context) {
        callback(states)
    }
}
