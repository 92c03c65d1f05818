/*
 * Declares analytics setup from a Context, a nullable user id, and named event logging.
 */
package com.dorderio.app.utilities

import android.content.Context

interface AnalyticsTracker
{
    fun initialize(context: Context)

    fun setUserId(id: String?)

    fun logEvent(event: String, data: Map<String, String>)
    fun logEvent(event: String)
}
