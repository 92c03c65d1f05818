/*
 * Turns the response to an email sign-in request into an action: a direct log-in, finishing a
 * session from the returned profile, or an error path chosen by HTTP status. The `when` branches
 * are tried in order, so the direct log-in check shadows the session branch for password sign-ins
 * while usage is enabled. Finishing a session runs in the activity's lifecycle scope, so it ends
 * with that scope. The deactivation dialog's callback calls `retrySignIn`, which starts a new
 * request with `reactivate` set, and the next handler then expects status 202 instead of 200.
 */
package com.dorderio.app

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.isUsageEnabled
import com.dorderio.app.utilities.proceedAfterSignIn
import com.dorderio.app.utilities.clearUserSession
import com.dorderio.businesscards.R
import com.dorderio.core.base.getEditor
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.createAlertDialog
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.reportThrowable
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlertDialog
import com.dorderio.core.util.withWeakRef
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class SignInWithResultHandler(
    private val password: String?,
    private val signIn: SignIn,
    private val email: String,
    private val reactivate: Boolean,
    private val firstName: String?,
    private val onInvalidEmail: ((String) -> Unit)?,
    private val onWrongCredentials: (String) -> Unit,
    private val onUserDoesNotExist: ((String) -> Unit)?,
    private val postParams: RequestBody
) {

    suspend operator fun invoke(result: ApiResult<JSONObject>) {
        when {
            // A 200 without an "error" key, with a non-empty password and usage enabled, stops
            // here and never reaches the session branch below.
            result.result != null && !result.result.has("error") && result.status == 200 && !password.isNullOrEmpty() && isUsageEnabled() -> { // A password sign-in that returns a token logs in directly
                signIn.logInDirectly("email", result.result.optStringOrNull("token"), null, email = email, password = password)
            }
            // With `reactivate` true only 202 counts as success. For example, reactivate=true with
            // status 200 and no error skips this branch and falls through to the else branch.
            result.result?.has("error") == false && result.status == (if (reactivate) 202 else 200) -> {
                val ctx = signIn.activity.applicationContext

                // If this is a guest session or the recovery check fails, the handler does nothing
                // further and shows no dialog.
                if (!signIn.isGuestSession && signIn.checkLoginRecoverySameUser("email", result.result, email)) {
                    signIn.doAsync(scope = signIn.activity.lifecycleScope) {
                        // Holds the error thrown while finishing the sign in, if any
                        val e = try {
                            // The stored Google and Facebook token keys are cleared before the
                            // session is built from the email result.
                            getEditor().apply {
                                remove("userProfileKeyGoogleToken")
                                remove("userProfileKeyFacebookToken")
                                apply()
                            }

                            ctx!!.proceedAfterSignIn(result.result, password, finishSignIn = true)
                            // This block runs only if `proceedAfterSignIn` returned without
                            // throwing.
                            withWeakRef {
                                trackSignInSuccess()
                                fetchCompaniesAndProceed("email", false)
                            }

                            null
                        } catch (t: Throwable) {
                            // Cancellation is rethrown so that cancelling the scope is not treated
                            // as a failed sign-in.
                            if (t is CancellationException) throw t
                            logThrowable(6, t)
                            t
                        }

                        if (e != null) {
                            // In the recovery flow the current user session is kept after a
                            // failure; otherwise it is cleared before the failure is shown.
                            if (!signIn.isRecoveryFlow)
                                ctx!!.clearUserSession()

                            withWeakRef {
                                showSignInFailure(email, firstName, e)
                            }
                        }
                    }
                }
            }
            else -> {
                // Only these statuses are classified below; anything else goes to the
                // can't-connect dialog. For example, 503 matches none of them, while 404 falls in
                // 400..500.
                if (
                    (result.status == 226 && password.isNullOrEmpty() && isUsageEnabled()) ||
                    (result.status == 200 && isUsageEnabled()) ||
                    result.status in 400..500
                ) {
                    // This only turns `contactSupportEnabled` on when it was false; a null value
                    // is left as it is.
                    if (GoogleAuthentication.signUpEnabled == true && GoogleAuthentication.contactSupportEnabled == false)
                        GoogleAuthentication.contactSupportEnabled = true

                    signIn.activity.setProgressVisibility(8)

                    // A deactivated profile is detected by status 423, or by a 200 whose error
                    // text contains "deactivated" in any letter case.
                    val profileIsDeactivated = result.status == 423 ||
                            (result.status == 200 && result.result?.optString("error")?.contains("deactivated", true) == true)

                    if (profileIsDeactivated) {
                        signIn.showProfileDeactivatedDialog(
                            "email", result, email, firstName
                        ) {
                            // The retry sends the same parameters with `reactivate` set to true.
                            retrySignIn(signIn, postParams, email, password, firstName, onInvalidEmail, onUserDoesNotExist, onWrongCredentials)
                        }
                    } else if (result.status == 226 || result.status == 400 || result.status == 401) {
                        signIn.setFlowState("email", false)

                        // Only this exact message counts as an invalid email, and
                        // `onWrongCredentials` is used when `onInvalidEmail` is null.
                        if (result.status == 400 && result.result?.optString("message") == "Not a valid email")
                            (onInvalidEmail ?: onWrongCredentials)(email)
                        else
                            onWrongCredentials(email)
                    } else if (result.status == 404) {
                        // When the callback is given, the flow state is not reset here.
                        if (onUserDoesNotExist != null)
                            onUserDoesNotExist(email)
                        else {
                            signIn.setFlowState("email", false)
                            onWrongCredentials(email)
                        }
                    } else if (result.status == 409) {
                        signIn.setFlowState("email", false)

                        signIn.activity.createAlertDialog(
                            getStringWithArgs(R.string.for_security_reasons_weve_sent_an_email_to_s_etc, email)
                        ) {
                            // The positive button has no action of its own.
                            setPositiveButton { }
                        }.showAlertDialog()
                    } else {
                        // Every other classified status, for example 402 or 500, is reported and
                        // shown to the user as text in the can't-sign-in dialog.
                        reportThrowable(Exception("Failed to sign in: ${result.status} - ${result.result}"))
                        signIn.showCantSignInDialog("email", result.status.toString(), email, firstName = firstName)
                    }
                } else {
                    signIn.showCantConnectDialog("email", result.result, result.status, email, firstName = firstName)
                }
            }
        }
    }

    companion object {
        fun retrySignIn(
            signIn: SignIn,
            postParams: RequestBody,
            email: String,
            password: String?,
            firstName: String?,
            onInvalidEmail: ((String) -> Unit)?,
            onUserDoesNotExist: ((String) -> Unit)?,
            onWrongCredentials: (String) -> Unit
        ) {
            // Because `reactivate` is true, the next response counts as success only with status
            // 202.
            val reactivate = true

            signIn.performEmailSignIn(postParams, email, password, firstName, reactivate, onInvalidEmail, onUserDoesNotExist, onWrongCredentials) // Account reactivation flow
        }
    }
}
