// Stand-in for OneSignal 4's notification types (com.onesignal:OneSignal, not served here): a received notification and the event by which the app decides whether it is shown.
package com.onesignal

import android.util.Log
import org.json.JSONObject

open class OSNotification(
    val notificationId: String?,
    val title: String?,
    val body: String?,
    val additionalData: JSONObject?,
    val priority: Int,
    androidNotificationId: Int,
) {
    open var androidNotificationId: Int = androidNotificationId
        protected set

    fun mutableCopy(): OSMutableNotification =
        OSMutableNotification(notificationId, title, body, additionalData?.let { JSONObject(it.toString()) }, priority, androidNotificationId)
}

class OSMutableNotification(
    notificationId: String?,
    title: String?,
    body: String?,
    additionalData: JSONObject?,
    priority: Int,
    androidNotificationId: Int,
) : OSNotification(notificationId, title, body, additionalData, priority, androidNotificationId) {
    public override var androidNotificationId: Int
        get() = super.androidNotificationId
        set(value) {
            super.androidNotificationId = value
        }
}

class OSNotificationReceivedEvent(val notification: OSNotification) {

    /** The notification to show, or null to show none; set once by [complete]. */
    var completedWith: OSNotification? = null
        private set

    var isComplete = false
        private set

    /** Records the app's decision once; this build has no OneSignal display service, so it is logged. */
    fun complete(notification: OSNotification?) {
        synchronized(this) {
            if (isComplete)
                return
            isComplete = true
            completedWith = notification
        }
        Log.i("OneSignal", if (notification == null) "notification ${this.notification.notificationId} not shown" else "notification ${notification.notificationId} to be shown as ${notification.androidNotificationId}")
    }
}
