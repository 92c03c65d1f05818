/*
 * Builds a JSONObject from the notification payload and passes it to Dorderio.handleNotification.
 * The payload comes from the DATA extra when that extra is present, and otherwise from all of the
 * intent's extras. The activity then finishes at once.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.logEventSource
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import org.json.JSONObject

/**
 * This launches when tapping on a push notification and passes the notification data on for handling
 */
class NotificationRedirectActivity : ToolbarActivity() {

    companion object {
        const val EXTRA_DATA = "DATA"
    }

    override val layoutResId = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the DATA extra is present it must hold a JSON string. Otherwise each extra key maps
        // to its raw value, and missing extras give an empty object.
        val data =
            if (intent.hasExtra(EXTRA_DATA))
                JSONObject(intent.getStringExtra(EXTRA_DATA)!!)
            else
                JSONObject(intent.extras?.let { extras -> extras.keySet().associateWith { extras.get(it) } } ?: emptyMap<String, Any?>())

        // An empty payload skips both logging and handling.
        if (data.length() > 0) {
            logEventSource(intent)
            Dorderio.handleNotification(this, data, 1)
        }

        // Runs on every path, so no screen stays open after the redirect.
        finish()
    }
}
