// Stand-in for Firebase Cloud Messaging (firebase-messaging, not served here): no push service is reachable, so a token fetch fails as it does on a device without Play services.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseMessaging private constructor() {

    /** Fails with SERVICE_NOT_AVAILABLE: this build has no messaging service to register with. */
    val token: Task<String>
        get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val defaultInstance by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = defaultInstance
    }
}
