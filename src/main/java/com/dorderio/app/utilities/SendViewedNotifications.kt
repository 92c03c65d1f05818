/*
 * Reports to the server how many notifications were viewed, with one report at a time under a
 * file-level mutex. On success it marks the given notifications that have an action as viewed,
 * resets the global unread count to zero and posts cmdNewNotifications on the default dispatcher.
 * On failure it only logs a warning with the status.
 */
package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.SocialNotification
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.verbose
import com.dorderio.core.util.warn
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.FormBody
import org.json.JSONObject

/** One report of viewed notifications at a time, so the server sees them in order. */
private val inAppNotificationsMutex = Mutex()

suspend fun sendViewedNotifications(viewedCount: Int, notifications: List<SocialNotification>?) =
    inAppNotificationsMutex.withLock {
        val formBody = FormBody.Builder()
            .add("notification_time", System.currentTimeMillis().toString())
            .add("notification_howmany", viewedCount.toString())
            .build()

        val (r, status) = Dorderio.repository.sendRequest<JSONObject>("inkive/notifedviewed",
            formBody, AppConfig.baseUrl, method = MethodType.POST)
        // A null response or a success field that is absent or false counts as failure, and local
        // state is left unchanged.
        if (r?.optBoolean("success") != true)
            warn("NOTIFS VIEWED UPDATE ON SERVER FAILED $status")
        else {
            notifications?.asSequence()?.filter { it.action != null }?.forEach { it.viewedByUser = true }
            Dorderio.unreadNotificationCount = 0

            withContext(defaultDispatcher) {
                BusEvent("cmdNewNotifications").post()
            }

            verbose("notifs updated on server successfully")
        }
    }
