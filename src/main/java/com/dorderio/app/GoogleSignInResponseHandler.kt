/*
 * Handles the server's reply to a Google sign-in or registration request and turns it into a
 * direct token sign-in, an error dialog or retry, or a stored session. The invoke operator checks
 * the reply in a fixed order. A successful token-based reply goes to logInDirectly. A failed or
 * unexpected status picks one dialog or flow by its status code. Anything else saves the account's
 * tokens and finishes the session off the main thread. The companion's signInUser re-sends the
 * request with reactivation on and serves as the deactivation dialog's accept action.
 */
package com.dorderio.app

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.onSignedIn
import com.dorderio.app.utilities.clearUserSession
import com.dorderio.app.utilities.usesTokenSignIn
import com.dorderio.core.base.preferencesEditor
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.error
import com.dorderio.core.util.getString2
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiThread
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.util.concurrent.CancellationException
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Keeps one account's request context, including its original body and e-mail consent, so that the
 * reply can be handled or the same request re-sent.
 */
internal class GoogleSignInResponseHandler(
    private val account: GoogleSignInAccount,
    private val signIn: SignIn,
    private val languageCode: String,
    private val countryCode: String,
    private val reactivate: Boolean,
    private val newUser: Boolean,
    private val postParams: RequestBody,
    private val emailConsent: Boolean?,
) {
    suspend operator fun invoke(response: ApiResponse<JSONObject>) {
        fun finishSignIn() = signIn.activity.finish()

        val result = response.result

        // The token path needs a non-null result with no "error" key, a status of 200 or 201, and
        // token sign-in enabled; a 201 is passed on as newUser = true.
        if (result != null && !result.has("error") && (response.status == 200 || response.status == 201) && usesTokenSignIn()) {
            val idToken = account.idToken
            if (idToken != null) {
                // Storing the Google token also removes any Facebook token, so only one provider's
                // token stays saved.
                preferencesEditor()
                    .putString("userProfileKeyGoogleToken", idToken)
                    .remove("userProfileKeyFacebookToken")
                    .apply()
            }

            signIn.logInDirectly(
                "g",
                result.getString2("token"),
                null,
                email = account.email ?: "",
                newUser = response.status == 201,
                languageCode = languageCode,
                countryCode = countryCode
            )
            return
        }

        // The expected success status is 202 when an existing user is reactivating and 200
        // otherwise; for example, reactivate = true with newUser = false and a status of 200
        // counts as a failure and falls into the branches below.
        if (result == null || result.has("error") || response.status != if (reactivate && !newUser) 202 else 200) {
            // Statuses outside 400..500, except a 200 (one with an error, or with token sign-in
            // off), are treated as connectivity problems.
            if (response.status != 200 && response.status !in 400..500) {
                signIn.showCantConnectDialog("g", response.result, response.status, account.email, newUser, account.idToken, account.givenName)
                return
            }

            // Only existing users are offered reactivation, on a 423 or on a 200 whose error text
            // contains "deactivated" in any case; accepting calls signInUser, which re-sends with
            // reactivate = true.
            if (
                (response.status == 423 ||
                    (response.status == 200 && response.result?.optString("error")?.contains("deactivated", true) == true)) &&
                !newUser
            ) {
                signIn.showProfileDeactivatedDialog(
                    loginType = "g",
                    response = response,
                    email = account.email,
                    firstName = account.givenName,
                    userIdToRecover = account.idToken
                ) {
                    signInUser(signIn, postParams, account, languageCode, countryCode, emailConsent, newUser)
                }
            } else if (response.status == 409 && response.result?.optString("message")?.contains("delet", true) != true) {
                if (newUser) {
                    signIn.setFlowState("g", true)

                    error(Exception("Google register 409 after login 404"))
                    signIn.activity.contactSupport("g_register_409_after_sign_in_404")
                } else {
                    signIn.showAccountConflict("g", account.email)
                }
            } else if (response.status == 404 && !newUser) {
                if (!signIn.isGuestSession)
                    if (signIn.isRecoveryFlow) {
                        signIn.showCantSignInDialog("g", "user_does_not_exist_anymore", account.email) { finishSignIn() }
                    } else
                        signIn.signInWithGoogle(account)
            } else {
                val event = if (newUser) "register" else "sign in"
                val errorMessage = "Failed to $event: ${response.status} - ${response.result}"

                error(Exception(errorMessage))

                signIn.showCantSignInDialog("g", response.status.toString(), account.email, newUser, account.idToken, firstName = account.givenName)
            }

            // All failure branches end here, hiding the progress indicator before returning.
            signIn.activity.setProgressVisibility(View.GONE)
            return
        }

        val app = signIn.activity.applicationContext

        if (!signIn.isGuestSession && signIn.checkLoginRecoverySameUser(
                loginType = "g",
                response = result,
                email = account.email
            )
        ) {
            // New-user work runs in Dorderio.appScope rather than the activity's lifecycleScope,
            // so it is not cancelled when the activity is destroyed.
            signIn.doAsync(scope = if (newUser) Dorderio.appScope else signIn.activity.lifecycleScope) {
                try {
                    val editor = preferencesEditor()
                    // A null idToken throws here, and the catch below turns that into an error
                    // dialog.
                    editor.putString("userProfileKeyGoogleToken", account.idToken!!)

                    if (account.email != null)
                        editor.putString("user_email", account.email!!)
                    else
                        editor.remove("user_email")

                    editor.remove("userProfileKeyFacebookToken")
                    editor.apply()

                    onSignedIn(
                        context = app,
                        it = result,
                        loginType = "",
                        newSignIn = newUser,
                        googleAccount = true,
                        languageCode = languageCode,
                        countryCode = countryCode
                    )
                    Dorderio.userRepository.fetchUserDetails(newUser = newUser) // the user's name and details, as an e-mail sign-in loads them

                    uiThread { googleSignedInBlock(newUser) }
                } catch (e: Throwable) {
                    // Cancellation is rethrown so the coroutine stops normally instead of being
                    // reported as a failed sign-in.
                    if (e is CancellationException) throw e

                    logThrowable(6, e)
                    // Outside the recovery flow, the session data written above is cleared before
                    // the error dialog is shown.
                    if (!signIn.isRecoveryFlow) {
                        app.clearUserSession()
                    }

                    uiThread {
                        showCantSignInDialog("g", "android_error", account.email, newUser, account.idToken, firstName = account.givenName, exception = e)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Re-sends the Google request with the same parameters but with reactivate forced to true.
         */
        fun signInUser(
            signIn: SignIn,
            postParams: RequestBody,
            account: GoogleSignInAccount,
            languageCode: String,
            countryCode: String,
            emailConsent: Boolean?,
            newUser: Boolean,
        ) {
            signIn.performGoogleSignIn(
                postParams = postParams,
                token = account,
                reactivate = true,
                languageCode = languageCode,
                countryCode = countryCode,
                emailConsent = emailConsent,
                newUser = newUser
            )
        }
    }
}
