// Stand-in for Firebase Analytics (firebase-analytics, not served here): events are logged on the device only, nothing is sent.
package com.google.firebase.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Events are only written to the device log, unlike Firebase Analytics, which uploads them, and
 * setAnalyticsCollectionEnabled holds for this process only because the flag is never saved,
 * unlike Firebase, which keeps it across app sessions.
 */
class FirebaseAnalytics private constructor(private val context: Context) {

    @Volatile
    private var collectionEnabled = true

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i(TAG, "analytics collection ${if (enabled) "enabled" else "disabled"}")
    }

    /** Logged to the device log while collection is enabled; dropped otherwise. */
    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled)
            return

        val values = params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" }.orEmpty()
        Log.i(TAG, "event $name {$values}")
    }

    /** An id made once per installation and kept in the app's preferences. */
    val appInstanceId: Task<String>
        get() {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val id = prefs.getString(KEY_INSTANCE_ID, null) ?: UUID.randomUUID().toString().replace("-", "").also {
                prefs.edit().putString(KEY_INSTANCE_ID, it).apply()
            }
            return Tasks.forResult(id)
        }

    object Event {
        const val APP_OPEN = "app_open"
        const val BEGIN_CHECKOUT = "begin_checkout"
        const val LOGIN = "login"
        const val SHARE = "share"
        const val SIGN_UP = "sign_up"
        const val VIEW_PROMOTION = "view_promotion"
    }

    object Param {
        const val AFFILIATION = "affiliation"
        const val CONTENT_TYPE = "content_type"
        const val CURRENCY = "currency"
        const val ITEMS = "items"
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val METHOD = "method"
        const val PROMOTION_ID = "promotion_id"
        const val PROMOTION_NAME = "promotion_name"
        const val VALUE = "value"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private const val PREFS = "firebase_analytics"
        private const val KEY_INSTANCE_ID = "app_instance_id"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: synchronized(this) {
                instance ?: FirebaseAnalytics(context.applicationContext ?: context).also { instance = it }
            }
    }
}
