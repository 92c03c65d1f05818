/*
 * Turns the server's answer to a Facebook sign-in or registration into the next step of the
 * sign-in screen. The invoke operator chooses a path from the JSON body and HTTP status. The first
 * path is a direct sign-in when that mode is on. The second is a background sign-in that saves the
 * token and loads user data. The third maps each error status to a dialog, an email prompt,
 * registration or a support contact.
 */
package com.dorderio.app

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.clearUserSession
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.directSignInEnabled
import com.dorderio.app.utilities.handleSignInResponse
import com.dorderio.businesscards.R
import com.dorderio.core.base.prefsEditor
import com.dorderio.core.base.string
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.runUIAwareTask
import com.facebook.AccessToken
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Handles the server response to a Facebook sign-in or registration request.
 */
internal class FacebookSignInResponse(
    private val token: AccessToken,
    private val signIn: SignIn,
    private val email: String?,
    private val languageCode: String?,
    private val countryCode: String?,
    private val reactivate: Boolean,
    private val newUser: Boolean,
    private val firstName: String?,
    private val lastName: String?,
    private val enteredCustomEmail: Boolean,
    private val emailConsent: Boolean?,
    private val postParams: RequestBody
) {
    suspend operator fun invoke(result: ApiResult<JSONObject>) {
        val json = result.result

        // Direct sign-in accepts both 200 and 201, and 201 is passed on as newUser.
        if (json != null && !json.has("error") && (result.status == 200 || result.status == 201) && directSignInEnabled()) {
            // The Facebook token replaces any stored Google token, so only one provider token
            // stays saved.
            prefsEditor().putString("userProfileKeyFacebookToken", token.token).remove("userProfileKeyGoogleToken").apply()
            val token = json.optStringOrNull("token")
            signIn.logInDirectly(
                    "fb",
                    token,
                    null,
                    email = email ?: "",
                    newUser = result.status == 201,
                    languageCode = languageCode,
                    countryCode = countryCode
            )
        } else if (json != null && !json.has("error") && result.status == (if (reactivate && !newUser) 202 else 200)) {
            // This branch expects 202 when an existing account is reactivated and 200 otherwise,
            // e.g. reactivate=true with newUser=false needs 202.
            val appContext = signIn.activity.applicationContext

            if (!signIn.isGuestSession && signIn.checkLoginRecoverySameUser("fb", json, email))
                // A new user's setup runs in the app-wide scope, so the activity's lifecycle does
                // not cancel it; an existing user's setup runs in the activity's lifecycle scope.
                signIn.doAsync(scope = if (newUser) Dorderio.appScope else signIn.activity.lifecycleScope) {
                    signInInBackground(this, appContext, result)
                }
        } else {
            val status = result.status

            // Any status other than 200 that falls outside 400..500 counts as a connection
            // problem, e.g. 302 or 503, and returns before the progress indicator is hidden.
            if (status != 200 && (400 > status || status >= 501)) {
                signIn.showCantConnectDialog("fb", json, status, email, newUser, token.token, firstName)
                return
            }

            // A 423, or a 200 whose error text starts with "deactivated", counts as a deactivated
            // profile.
            val deactivated = status == 423 ||
                    status == 200 && json?.optString("error")?.startsWith("deactivated", ignoreCase = true) == true

            if (deactivated && !newUser)
                // The dialog's callback repeats signInWith with the original request data and a
                // true flag.
                signIn.showProfileDeactivatedDialog("fb", result, email, firstName, token.token) {
                    signIn.signInWith(postParams, token, email, firstName, lastName, enteredCustomEmail, true, languageCode, countryCode, emailConsent, newUser)
                }
            else if (status == 400 || status == 401) {
                signIn.cancelSignIn("fb", newUser)

                if (signIn.isRecoveryFlow)
                    signIn.showCantSignInDialog("fb", "invalid_email", email) { signIn.activity.finish() }
                else {
                    // The valid-email hint appears only when the user typed the email and the
                    // server sent 400 with that exact message; otherwise the user is told Facebook
                    // gave no email.
                    val message = if (enteredCustomEmail && status == 400 && json?.optString("message") == "Not a valid email")
                        string(R.string.please_enter_a_valid_email_address)
                    else
                        string(R.string.could_not_get_email_from_fb)
                    signIn.askForEmail(token, firstName, lastName, message, languageCode, countryCode, emailConsent)
                }
            } else if (status == 409 && json?.optString("message")?.startsWith("delet", ignoreCase = true) != true) {
                if (newUser) {
                    signIn.cancelSignIn("fb", true)
                    logException(Exception("Facebook register 409 after login 404"))
                    signIn.activity.contactSupport("fb_register_409_after_sign_in_404")
                } else
                    signIn.showAccountConflict("fb", email)
            } else if (status == 404 && !newUser) {
                if (!signIn.isGuestSession) {
                    if (signIn.isRecoveryFlow)
                        signIn.showCantSignInDialog("fb", "user_does_not_exist_anymore", email) { signIn.activity.finish() }
                    else
                        signIn.registerWithFacebook(token, email, firstName, lastName, enteredCustomEmail)
                }
            } else {
                logException(Exception("Failed to ${if (newUser) "register" else "sign in"}: ${result.status} - ${describeResult(result)}"))
                signIn.showCantSignInDialog("fb", result.status.toString(), email, newUser, token.token, firstName = firstName)
            }

            // Every error branch reaches this line except the can't-connect one, which returned
            // early.
            signIn.activity.setProgressVisibility(8)
        }
    }

    /**
     * Saves the token and email, stores the sign-in response, loads user details and then fetches
     * companies through the weakly held SignIn; failures other than cancellation are logged and
     * reported.
     */
    private suspend fun signInInBackground(c: WeakRefHolder<SignIn>, appContext: Context?, result: ApiResult<JSONObject>) {
        var exception: Throwable? = null

        try {
            prefsEditor().run {
                putString("userProfileKeyFacebookToken", token.token)
                // A null email removes any stored address rather than keeping an earlier one.
                if (email != null)
                    putString("user_email", email)
                else
                    remove("user_email")
                remove("userProfileKeyGoogleToken")
                apply()
            }
            // If appContext is null, the !! throws, and the catch treats that like any other
            // failure.
            appContext!!.handleSignInResponse(result.result, "", newUser, true, languageCode, countryCode)
            Dorderio.userRepository.fetchUserDetails(newUser = newUser) // the user's name and details, as an e-mail sign-in loads them
            c.runUIAwareTask { fetchCompaniesAndProceed("fb", newUser) }
        } catch (e: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of
            // showing as a sign-in error.
            if (e is CancellationException)
                throw e
            else {
                exception = e
                logThrowable(6, e)
            }
        }

        // On failure the partly saved session is cleared, except during recovery, and the dialog
        // receives the exception.
        exception?.let { e ->
            if (!signIn.isRecoveryFlow)
                appContext!!.clearUserSession()

            c.runUIAwareTask {
                showCantSignInDialog("fb", "android_error", email, newUser, token.token, firstName = firstName, exception = e)
            }
        }
    }
}
