/*
 * Completes sign-in with a token obtained earlier: it stores the credentials, shows progress and
 * fetches the user details. On success it saves cookies, may send language and country first, then
 * calls proceedAfterSignIn. On failure handleAuthError decides whether to verify the session or to
 * store the nonce. Any exception except cancellation is logged, mapped to a reason code and
 * reported, and cookies are cleared.
 */
package com.dorderio.app

import android.net.Uri
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.clearAllCookies
import com.dorderio.app.utilities.currentUserHash
import com.dorderio.app.utilities.saveCookies
import com.dorderio.app.utilities.updateUser
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.usesDetachedAuthApi
import com.dorderio.app.utilities.verifySession
import com.dorderio.core.base.displaySize
import com.dorderio.core.base.editPrefs
import com.dorderio.core.base.getFlag
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putValue
import com.dorderio.core.util.logStackTrace
import com.dorderio.core.util.nonEmptyOrNull
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun SignIn.logInDirectly(flow: String, token: String?, hash: String?, redirectUri: Uri? = null, companyDomain: String? = null, newUser: Boolean = false, password: String? = null, emailConsent: Boolean? = null, email: String = "", languageCode: String? = null, countryCode: String? = null) {
    val isSso = flow == "sso" || flow == "redirect"

    val error: Throwable? = try {
        // An SSO sign-in without redirect needs a company domain
        if (redirectUri == null && !isRecoveryFlow && isSso)
            // The `!!` throws when the domain is null; the catch below turns that into
            // "missing_domain".
            companyDomain!!

        val nonce = if (isRecoveryFlow) currentUserHash() else null

        if (usesDetachedAuthApi())
            prefs().putValue("prefsKeyJwtToken", token!!)
        else
            editPrefs().putString("user_token", token!!).putString("user_hash", hash!!).apply()

        val progress = activity.mainProgress
        // With a redirect, the progress view moves down a quarter of the display height, e.g. 2000
        // px gives 500 px.
        progress?.translationY = if (redirectUri == null) 0f else displaySize().y / 4f

        activity.setProgressVisibility(0)

        val detachedAuthApi = usesDetachedAuthApi()
        // For a returning non-SSO user without a password, newUser is sent as null rather than
        // false.
        val recoveryWithRestore = detachedAuthApi && !newUser && !isSso && password == null

        val pd = Dorderio.userRepository.fetchUserDetails(
            recoveryFlowCurrentUserHash = nonce,
            password = password,
            newUser = if (recoveryWithRestore) null else newUser
        ) { false }

        // Consent is sent only when it is explicitly false. It is launched on the app scope, so
        // sign-in does not wait for it.
        if (detachedAuthApi && newUser && emailConsent == false)
            Dorderio.appScope.launch {
                Dorderio.userRepository.setEmailConsent(emailConsent)
            }

        if (pd is UserDetailsResponse.Success) {
            if (!isSso && email.isNotEmpty())
                prefs().putValue("user_email", email)

            activity.saveCookies()

            // `&&` binds tighter than `||`, so a new user always gets the wizard; otherwise it
            // needs recoveryWithRestore and the stored flag.
            val wizard = newUser || recoveryWithRestore && userPrefs().getFlag("prefsKeyNew")
            if (detachedAuthApi && wizard && languageCode != null && countryCode != null)
                // proceedAfterSignIn runs only from onResult, after the language and country
                // update.
                activity.updateUser(
                    "language_code" to languageCode,
                    "country_code" to countryCode,
                    handleErrors = true,
                    onResult = {
                        proceedAfterSignIn(flow, true, companyDomain, redirectUri)
                        true
                    }
                )
            else
                proceedAfterSignIn(flow, wizard, companyDomain, redirectUri)
        } else {
            // Any non-Success result is cast to Fail; a different type would throw and be reported
            // as "android_error".
            val ghAuth = (pd as UserDetailsResponse.Fail).errorResult?.result
            if (handleAuthError(flow, ghAuth as? JSONObject, email.nonEmptyOrNull(), nonce)) {
                verifySession(activity) { success ->
                    activity.setProgressVisibility(8)
                    if (success) {
                        completeSignIn(flow, newUser)
                        activity.saveCookies()
                    } else {
                        val errorResult = (pd as UserDetailsResponse.Fail).errorResult
                        // A null errorResult yields the status text "null".
                        reportSignInError(flow, errorResult?.status.toString(), email.nonEmptyOrNull(), newUser) {
                            activity.clearAllCookies()
                        }
                    }
                }
            } else {
                editPrefs().putString("user_hash", nonce).remove("prefsKeySsoWorkspace").apply()
            }
        }
        null
    } catch (e: Throwable) {
        // Rethrowing keeps coroutine cancellation from being reported as a sign-in error.
        if (e is CancellationException) throw e

        logStackTrace(6, e)
        e
    }

    if (error != null) {
        // The first matching check wins: an SSO flow with a token but a null hash reports
        // "missing_hash".
        val reason = if (token.isNullOrEmpty()) "missing_token"
        else if (isSso && hash.isNullOrEmpty()) "missing_hash"
        else if (redirectUri == null && !isRecoveryFlow && isSso && companyDomain.isNullOrEmpty()) "missing_domain"
        else "android_error"

        reportSignInError(flow, reason, null, newUser, throwable = error) {
            activity.clearAllCookies()
        }
    }
}
