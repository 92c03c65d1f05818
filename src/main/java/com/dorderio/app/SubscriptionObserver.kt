/*
 * Registers the device's push identifiers, a Firebase messaging token and a OneSignal subscription
 * id, on the server by resending a login request with the stored credentials. Bus commands start
 * or cancel the flow. silentSignInAfterPushSubscription fetches a missing Firebase token
 * asynchronously and re-enters through handleFirebaseToken, then posts whatever identifiers it has
 * and, while the OneSignal id is missing, adds itself as a OneSignal subscription observer.
 * onOSSubscriptionChanged removes that observer and re-enters once an id arrives. The shared
 * userId and the prefsKeyPushRegistered preference decide when the flow stops: a changed user or a
 * held silent sign-in lock abandons it, and the flag is set only after both identifiers were
 * accepted.
 */
package com.dorderio.app

import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.silentSignInLock
import com.dorderio.app.network.isHeld
import com.dorderio.app.utilities.currentFirebaseToken
import com.dorderio.app.utilities.currentOneSignalId
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.jsonRequestBody
import com.dorderio.app.utilities.newLoginJson
import com.dorderio.app.utilities.registerForEvents
import com.dorderio.app.utilities.saveFirebaseToken
import com.dorderio.app.utilities.storedPassword
import com.dorderio.app.utilities.usesApiLogin
import com.dorderio.core.base.preferences
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.readString
import com.dorderio.core.base.writeBoolean
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import com.dorderio.app.Dorderio

interface SubscriptionObserver: OSSubscriptionObserver {
    /**
     * User id recorded when a registration attempt starts, compared against currentUserId() in
     * later callbacks to detect a logout or account switch.
     */
    var userId: String

    /**
     * Must run before any bus command is expected, since onEventMainThread only receives events
     * after this registration.
     */
    fun onCreate() {
        registerForEvents(this)
    }

    /**
     * An empty or missing event text passes an explicit null, which overrides the default token
     * and makes silentSignInAfterPushSubscription fetch a fresh Firebase token.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdRegisterPushSubscription" -> silentSignInAfterPushSubscription(firebaseToken = event.text?.takeIf { it.isNotEmpty() })
            "cmdCancelPushRegistration" -> OneSignal.removeSubscriptionObserver(this)
        }
    }

    /**
     * Stops listening when the user changed or a silent sign in is running, otherwise registers the new OneSignal id.
     */
    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
        if (userId != currentUserId())
            "Logged out or user changed, cancelling push subscription".logDebug().also { OneSignal.removeSubscriptionObserver(this) }
        else if (silentSignInLock().isHeld())
            "Silent sign in in progress, cancelling push subscription".logDebug().also { OneSignal.removeSubscriptionObserver(this) }
        else if (stateChanges?.to?.userId != null) {
            "Push subscription complete".logDebug()
            // The observer is removed before re-entering; silentSignInAfterPushSubscription adds
            // it again only when it still has no OneSignal id.
            OneSignal.removeSubscriptionObserver(this)
            silentSignInAfterPushSubscription(oneSignalId = stateChanges.to.userId)
        }
    }

    /**
     * Registers the Firebase token and the OneSignal id on the server using the stored login credentials.
     */
    private fun silentSignInAfterPushSubscription(firebaseToken: String? = currentFirebaseToken(), oneSignalId: String? = currentOneSignalId()) {
        // Only registers while the registration flag exists and is not yet set
        if (!preferences().contains("prefsKeyPushRegistered") || preferences().readBoolean("prefsKeyPushRegistered")) {
            // Leaving the observer attached here would keep triggering registrations that this
            // check would reject anyway.
            OneSignal.removeSubscriptionObserver(this)
            return
        }

        // After the asynchronous fetch, handleFirebaseToken calls back with a non-null token
        // (empty on failure), so this branch is not taken twice for one attempt. That call passes
        // no OneSignal id, so the default currentOneSignalId() is used.
        if (firebaseToken == null) {
            "Fetch Firebase token and register on server".logDebug()

            FirebaseMessaging.getInstance().token.addOnCompleteListener { handleFirebaseToken(it) }
            return
        }

        "Wait for push subscription and register on server".logDebug()

        // Captured here so the request callback and onOSSubscriptionChanged can check whether the
        // same user is still signed in.
        userId = currentUserId()

        when {
            userId != currentUserId() -> "Logged out or user changed, cancelling push subscription".logDebug()
            silentSignInLock().isHeld() -> {
                "Silent sign in in progress, cancelling push subscription".logDebug()
                OneSignal.removeSubscriptionObserver(this)
            }
            // A request is sent if at least one identifier exists. For example, an empty token
            // from a failed fetch together with a null OneSignal id falls through to the else
            // branch and only waits for OneSignal.
            oneSignalId != null || firebaseToken.isNotEmpty() -> {
                "Registering push subscription".logDebug()
                val userProfileKeyGoogleToken = preferences().readString("userProfileKeyGoogleToken").orEmpty()
                val userProfileKeyFacebookToken = preferences().readString("userProfileKeyFacebookToken").orEmpty()
                val auth_id = preferences().readString("auth_id").orEmpty()
                val user_email = preferences().readString("user_email").orEmpty()
                val user_password = storedPassword()
                var hasAuthData = true

                // Credentials are chosen in priority order: Google token, then Facebook token,
                // then email and password. With none of them, no request is sent.
                val data = newLoginJson().apply {
                    oneSignalId?.let { put("onesignal", it) }
                    if (firebaseToken.isNotEmpty()) put("push_token", firebaseToken)
                    when {
                        userProfileKeyGoogleToken.isNotEmpty() -> {
                            put("auth_type", "google")
                            put("auth_token", userProfileKeyGoogleToken)
                            if (auth_id.isNotEmpty()) put("auth_id", auth_id)
                            if (user_email.isNotEmpty()) put("email", user_email)
                        }
                        userProfileKeyFacebookToken.isNotEmpty() -> {
                            put("auth_type", "facebook")
                            put("auth_token", userProfileKeyFacebookToken)
                            if (auth_id.isNotEmpty()) put("auth_id", auth_id)
                            if (user_email.isNotEmpty()) put("email", user_email)
                        }
                        // JSONObject.put returns the same object, so both fields land in data.
                        user_password.isNotEmpty() -> put("email", user_email).put("password", user_password)
                        else -> {
                            "User has no authentication data".logWarning()
                            hasAuthData = false
                        }
                    }
                }

                if (hasAuthData) {
                    val phpScript = if (usesApiLogin()) "api/login" else "business/users/login"
                    val rb = jsonRequestBody(data)
                    val env = ApiEnvironment.current()

                    // Credentials are not appended automatically because data already carries the
                    // login fields. The callback re-checks the user, since the account may change
                    // while the request is in flight.
                    FirestarterK<JSONObject>(
                        Dorderio.appScope,
                        endpoint = phpScript,
                        params = rb,
                        env = env,
                        doNotAppendCredentials = true,
                        method = MethodType.POST
                    ) { result ->
                        if (userId != currentUserId()) {
                            "Logged out or user changed, cancelling push subscription".logDebug()
                        } else if (result.success != null && result.status == 200) {
                            // The flag is only set when both identifiers were sent. A partial
                            // success leaves it false, so a later call registers again.
                            if (oneSignalId != null && firebaseToken.isNotEmpty()) {
                                "Successfully registered push subscription!".logDebug()
                                preferences().writeBoolean("prefsKeyPushRegistered", true)
                            } else if (oneSignalId == null) {
                                "Successfully registered push subscription! But OneSignal token still missing".logWarning()
                            } else {
                                "Successfully registered push subscription! But Firebase token still missing".logWarning()
                            }
                        } else {
                            "Failed to register push subscription, ${result.status}".logWarning()
                        }
                    }
                }

                // Keep listening until OneSignal provides its id
                if (oneSignalId == null) {
                    "Waiting for push subscription".logDebug()
                    // The observer stays attached even if no request was sent, so a OneSignal id
                    // arriving later restarts the flow.
                    OneSignal.addSubscriptionObserver(this)
                }
            }
            else -> {
                "Waiting for push subscription".logDebug()
                OneSignal.addSubscriptionObserver(this)
            }
        }
    }

    private fun handleFirebaseToken(task: Task<String>) {
        // Reading result from a failed task throws. The failure is logged and turned into null so
        // registration can continue without a token.
        val oneSignalFirebaseToken = try {
            task.result
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown rather than logged as a failure.
            throw e
        } catch (e: Throwable) {
            logException(5, e)
            null
        }

        oneSignalFirebaseToken?.let { saveFirebaseToken(it) }
        // orEmpty keeps the argument non-null, which stops silentSignInAfterPushSubscription from
        // fetching the token again.
        silentSignInAfterPushSubscription(firebaseToken = oneSignalFirebaseToken.orEmpty())
    }
}
