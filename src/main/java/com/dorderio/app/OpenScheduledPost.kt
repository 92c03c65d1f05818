/*
 * Handles a scheduled-post reminder by marking the post as posted on the server, with the current
 * time rounded down as schedule_time. On success it clears cached sessions and notifies listeners.
 * It then shares the post through the app named in the payload, even when the request did not
 * return 200.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.newRequestJson
import com.dorderio.app.utilities.shareScheduledPost
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.usesDebugServer
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.debug
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toEnumConstantName
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

suspend fun openScheduledPost(id: String, context: Context, data: JSONObject) {
    debug("Push notification REDIRECT to send scheduled post $id from reminder")

    val dueCalendar = Calendar.getInstance().apply {
        ScheduledPost.roundDown(this)
    }

    // post_ids is an array that holds only this id, and posted is sent as the string "1".
    val body = newRequestJson().put("post_ids", JSONArray().put(id))
            .put("edit_data", JSONObject()
                    .put("posted", "1")
                    .put("schedule_time", DateSerialization.dateFormat.format(dueCalendar.time))
            )

    val baseUrl = AppConfig.apiUrl
    // No credentials are appended for the static and S3 hosts or for the debug server.
    val debugServer = baseUrl == "https://static.app.example/assets/" || baseUrl == AppConfig.staticUrl ||
            baseUrl == AppConfig.s3Url || usesDebugServer()

    val resp = Dorderio.repository.api.sendRequest(
            JSONObject::class,
            if (allowedTypes.contains(JSONObject::class)) null else JsonObjectTypeToken(),
            "schedulepost/editpost", body.toJsonRequestBody(), baseUrl, debugServer, MethodType.POST,
            false, false, false, false, null, null, null
    )

    // Any other status skips both steps, and the event is posted on the main dispatcher.
    if (resp.status == 200) {
        Cache.sessions = null
        withContext(mainDispatcher) {
            postScheduledEvent()
        }
    }

    // getString throws JSONException when social_network_type or url is absent, and valueOf throws
    // when the converted name matches no App constant.
    shareScheduledPost(context, App.valueOf((data.getString("social_network_type")).toEnumConstantName()),
            data.getString("url"),
            id,
            data.optString("text")
    )
}
