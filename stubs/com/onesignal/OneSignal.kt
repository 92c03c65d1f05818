// Stand-in for the OneSignal 4 SDK (com.onesignal:OneSignal, not served here): no push service is reachable, so the device never gets a OneSignal id; consent and the external user id are kept in memory and logged.
package com.onesignal

import android.util.Log
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object OneSignal {
    private const val TAG = "OneSignal"

    private val subscriptionObservers = CopyOnWriteArrayList<OSSubscriptionObserver>()

    @Volatile
    private var requiresUserPrivacyConsent = false

    @Volatile
    private var userProvidedConsent = false

    @Volatile
    private var externalUserId: String? = null

    /** The device's push state; its user id stays null because this build registers with no push service. */
    @JvmStatic
    fun getDeviceState(): OSDeviceState? = OSDeviceState(userId = null)

    /** Observers are kept, but no subscription change ever happens to tell them of. */
    @JvmStatic
    fun addSubscriptionObserver(observer: OSSubscriptionObserver) {
        subscriptionObservers.addIfAbsent(observer)
    }

    @JvmStatic
    fun removeSubscriptionObserver(observer: OSSubscriptionObserver) {
        subscriptionObservers.remove(observer)
    }

    @JvmStatic
    fun setRequiresUserPrivacyConsent(required: Boolean) {
        requiresUserPrivacyConsent = required
    }

    @JvmStatic
    fun provideUserConsent(consent: Boolean) {
        userProvidedConsent = consent
        Log.i(TAG, "user consent ${if (consent) "given" else "withdrawn"}")
    }

    @JvmStatic
    fun userProvidedPrivacyConsent(): Boolean = userProvidedConsent

    /** Kept locally; the handler hears that no push subscription took it, as none exists in this build. */
    @JvmStatic
    fun setExternalUserId(externalId: String, externalIdAuthHash: String?, completionCallback: OSExternalUserIdUpdateCompletionHandler?) {
        externalUserId = externalId
        Log.i(TAG, "external user id set")
        completionCallback?.onSuccess(JSONObject().put("push", JSONObject().put("success", false)))
    }

    /** Asks for the notification permission through OneSignal's prompt; with no push service in this build, none is shown. */
    @JvmStatic
    fun promptForPushNotifications() {
        Log.i(TAG, "no push service: notification permission not prompted")
    }

    @JvmStatic
    fun removeExternalUserId() {
        externalUserId = null
        Log.i(TAG, "external user id removed")
    }

    interface OSExternalUserIdUpdateCompletionHandler {
        fun onSuccess(results: JSONObject)
    }

    interface OSGetTagsHandler {
        fun tagsAvailable(tags: JSONObject?)
    }
}
