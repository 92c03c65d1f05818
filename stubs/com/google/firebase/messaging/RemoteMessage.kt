// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging, not served here): reads a message and its "gcm.n.*" notification fields from the intent extras it arrived with.
package com.google.firebase.messaging

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import org.json.JSONArray

/**
 * Each field is read on demand from the extras bundle, and Notification.imageUrl is a String here,
 * unlike Firebase Cloud Messaging, whose Notification.getImageUrl returns a Uri.
 */
class RemoteMessage(private val bundle: Bundle) {

    val messageId: String?
        get() = bundle.getString("google.message_id") ?: bundle.getString("message_id")

    val from: String?
        get() = bundle.getString("from")

    /** The message's own key-value pairs, without the transport's reserved keys. */
    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { key -> RESERVED_PREFIXES.none { key.startsWith(it) } && key !in RESERVED_KEYS }
            .mapNotNull { key -> bundle.get(key)?.let { key to it.toString() } }
            .toMap()

    val notification: Notification?
        get() = if (NotificationParams.isNotification(bundle)) Notification(bundle) else null

    fun toIntent(): Intent = Intent().putExtras(bundle)

    class Notification internal constructor(private val bundle: Bundle) {
        val title: String? get() = string("title")
        val titleLocalizationKey: String? get() = string("title_loc_key")
        val titleLocalizationArgs: Array<String>? get() = stringArray("title_loc_args")
        val body: String? get() = string("body")
        val bodyLocalizationKey: String? get() = string("body_loc_key")
        val bodyLocalizationArgs: Array<String>? get() = stringArray("body_loc_args")
        val icon: String? get() = string("icon")
        val imageUrl: String? get() = string("image")
        val channelId: String? get() = string("android_channel_id")
        val ticker: String? get() = string("ticker")
        val color: String? get() = string("color")
        val sticky: Boolean get() = string("sticky").let { it == "1" || it.equals("true", ignoreCase = true) }
        val visibility: Int? get() = string("visibility")?.toIntOrNull()
        val notificationPriority: Int? get() = string("notification_priority")?.toIntOrNull()

        /** Colour, on and off milliseconds, from a JSON array such as ["#FF0000", 500, 1000]. */
        val lightSettings: IntArray?
            get() = jsonArray("light_settings")?.takeIf { it.length() == 3 }?.let {
                try {
                    intArrayOf(Color.parseColor(it.getString(0)), it.getInt(1), it.getInt(2))
                } catch (e: Exception) {
                    null
                }
            }

        /** Pattern in milliseconds, from a JSON array of numbers. */
        val vibrateTimings: LongArray?
            get() = jsonArray("vibrate_timings")?.let { array ->
                try {
                    LongArray(array.length()) { array.getLong(it) }
                } catch (e: Exception) {
                    null
                }
            }?.takeIf { it.isNotEmpty() }

        private fun string(name: String): String? =
            (bundle.get("$NOTIFICATION_PREFIX$name") ?: bundle.get("gcm.notification.$name"))?.toString()

        private fun jsonArray(name: String): JSONArray? = string(name)?.let {
            try {
                JSONArray(it)
            } catch (e: Exception) {
                null
            }
        }

        private fun stringArray(name: String): Array<String>? =
            jsonArray(name)?.let { array -> Array(array.length()) { array.optString(it) } }
    }

    class Builder(private val to: String) {
        private val data = LinkedHashMap<String, String?>()

        fun addData(key: String, value: String?): Builder = apply { data[key] = value }

        fun build(): RemoteMessage = RemoteMessage(Bundle().apply {
            for ((key, value) in data)
                putString(key, value)
            putString("google.to", to)
        })
    }

    companion object {
        internal const val NOTIFICATION_PREFIX = "gcm.n."
        internal const val KEY_NOTIFICATION_FLAG = "gcm.n.e"

        private val RESERVED_PREFIXES = listOf("google.", "gcm.")
        private val RESERVED_KEYS = setOf("from", "message_type", "collapse_key")
    }
}
