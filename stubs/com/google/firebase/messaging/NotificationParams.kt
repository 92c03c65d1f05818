// Stand-in for Firebase Cloud Messaging's NotificationParams (firebase-messaging, not served here): tells a notification payload from a data-only one.
package com.google.firebase.messaging

import android.os.Bundle

class NotificationParams private constructor() {
    companion object {
        /** A payload is a notification when it carries the "gcm.n.e" flag set to "1". */
        @JvmStatic
        fun isNotification(data: Bundle): Boolean =
            data.get(RemoteMessage.KEY_NOTIFICATION_FLAG)?.toString() == "1"
    }
}
