// Stand-in for Firebase Cloud Messaging (firebase-messaging, not served here): this device gets a token, and a message the
// backend stand-in sends to that token (deliver) reaches the app's own messaging service, as Android starts it from the
// manifest's com.google.firebase.MESSAGING_EVENT service.
package com.google.firebase.messaging

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /** This device's registration token, one for the process. */
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val defaultInstance by lazy { FirebaseMessaging() }

        private val deviceToken = "stub-fcm-" + UUID.randomUUID()

        /** The messaging service started for the current application, kept while it runs, as Android keeps a started service. */
        private var started: Pair<Application, Service>? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging = defaultInstance

        /**
         * The push service's side: a data message sent to [token] reaches this device's app when the token is its own
         * (false, as for an unregistered token, otherwise). The app's messaging service is started on the main thread
         * with the message's intent, as Android starts it.
         */
        @JvmStatic
        fun deliver(token: String, data: Map<String, String>): Boolean {
            if (token != deviceToken) return false
            val app = currentApplication() ?: return false
            val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName).putExtras(Bundle().apply {
                data.forEach { (key, value) -> putString(key, value) }
                putString("google.message_id", "0:" + UUID.randomUUID())
                putString("from", "stub-sender")
            })
            Handler(Looper.getMainLooper()).post {
                val service = started?.takeIf { it.first === app }?.second ?: startService(app, intent) ?: return@post
                service.onStartCommand(intent, 0, 1)
            }
            return true
        }

        /** Creates the manifest's service for [intent] and attaches it to [app], as Android does before onCreate. */
        private fun startService(app: Application, intent: Intent): Service? {
            val info = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo ?: return null
            val service = Class.forName(info.name).getDeclaredConstructor().newInstance() as Service
            Service::class.java.declaredMethods.first { it.name == "attach" && it.parameterCount == 6 }
                .apply { isAccessible = true }.invoke(service, app, null, info.name, null, app, null)
            service.onCreate()
            started = app to service
            return service
        }

        private fun currentApplication(): Application? =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    }
}
