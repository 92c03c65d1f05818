/*
 * Runs Google sign-in for an activity and turns each failure into a user-facing outcome.
 * startSignIn checks Play services availability, stores the code and launches the sign-in intent
 * with request 801. The host passes its activity results to handleActivityResult, which returns
 * the account or hands the failure to handleSignInError. That method shows a cancel toast, a Play
 * services fix-up dialog whose request 802 leads back into startSignIn, a connection toast, or a
 * fallback alert whose buttons send bus events. The companion methods need no activity: a blocking
 * silent sign-in that fetches an ID token, serialised on the companion, and a sign-out.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.str
import com.dorderio.core.base.surfaceColor
import com.dorderio.core.util.CustomFont
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.log
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.toErrorKey
import com.dorderio.core.util.toast
import com.dorderio.core.util.warn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Only startSignIn sets availabilityCode, so an instance must launch sign-in before its error
 * handling can take Play services availability into account.
 */
class GoogleAuthentication {
    companion object {
        /**
         * Null means not set; the fallback branch of handleSignInError sets it to false when it is
         * still null.
         */
        var signUpEnabled: Boolean? = null
        /**
         * Null means not set, and handleSignInError then treats it as false; only a value of true
         * adds a contact-support button to the fallback alert.
         */
        var contactSupportEnabled: Boolean? = null

        /**
         * Sign-in status codes map to their own names first. With no status code, the availability
         * code's name is used, an unlisted availability code becomes its number as text, and two
         * nulls give null. Any other status code takes the library's code string with the
         * unknown-code prefix removed, so only the number is left. For example, null with
         * ConnectionResult.SERVICE_MISSING gives "SERVICE_MISSING", which then goes through
         * toErrorKey.
         */
        private fun getErrorMessage(errorCode: Int?, availabilityCode: Int? = null) =
                when (errorCode) {
                    GoogleSignInStatusCodes.SIGN_IN_FAILED -> "SIGN_IN_FAILED"
                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
                    GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS -> "SIGN_IN_CURRENTLY_IN_PROGRESS"
                    null -> when {
                        availabilityCode != null -> when (availabilityCode) {
                            ConnectionResult.SUCCESS -> "SUCCESS"
                            ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
                            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
                            ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
                            ConnectionResult.SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
                            ConnectionResult.INVALID_ACCOUNT -> "INVALID_ACCOUNT"
                            ConnectionResult.RESOLUTION_REQUIRED -> "RESOLUTION_REQUIRED"
                            ConnectionResult.NETWORK_ERROR -> "NETWORK_ERROR"
                            ConnectionResult.INTERNAL_ERROR -> "INTERNAL_ERROR"
                            ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
                            ConnectionResult.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
                            ConnectionResult.LICENSE_CHECK_FAILED -> "LICENSE_CHECK_FAILED"
                            ConnectionResult.CANCELED -> "CANCELED"
                            ConnectionResult.TIMEOUT -> "TIMEOUT"
                            ConnectionResult.INTERRUPTED -> "INTERRUPTED"
                            ConnectionResult.API_UNAVAILABLE -> "API_UNAVAILABLE"
                            ConnectionResult.SIGN_IN_FAILED -> "SIGN_IN_FAILED"
                            ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
                            ConnectionResult.SERVICE_MISSING_PERMISSION -> "SERVICE_MISSING_PERMISSION"
                            ConnectionResult.RESTRICTED_PROFILE -> "RESTRICTED_PROFILE"
                            21 -> "API_VERSION_UPDATE_REQUIRED"
                            ConnectionResult.RESOLUTION_ACTIVITY_NOT_FOUND -> "RESOLUTION_ACTIVITY_NOT_FOUND"
                            ConnectionResult.UNKNOWN -> "UNKNOWN"
                            99 -> "UNFINISHED"
                            ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED -> "DRIVE_EXTERNAL_STORAGE_REQUIRED"
                            else -> availabilityCode.toString()
                        }
                        else -> null
                    }
                    else -> GoogleSignInStatusCodes.getStatusCodeString(errorCode).removePrefix("unknown status code: ")
                }?.toErrorKey()

        /**
         * Requesting an ID token for the client id in resources is what makes idToken available on
         * the accounts returned by silent and interactive sign-in.
         */
        private fun createSignInClient(context: Context) =
                    GoogleSignIn.getClient(
                            context,
                            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestIdToken(context.getString(R.string.oauth_client_id))
                                    .requestEmail().build()
                    )

        /**
         * Either argument may be null, and null never matches, so a call with only a status code
         * tests just the status-code half.
         */
        private fun isConnectionError(errorCode: Int?, availabilityCode: Int? = null) =
                errorCode == CommonStatusCodes.NETWORK_ERROR || errorCode == CommonStatusCodes.TIMEOUT ||
                        errorCode == CommonStatusCodes.RECONNECTION_TIMED_OUT_DURING_UPDATE ||
                        errorCode == CommonStatusCodes.RECONNECTION_TIMED_OUT ||
                        availabilityCode == ConnectionResult.NETWORK_ERROR || availabilityCode == ConnectionResult.TIMEOUT

        /** Returns the error that occurred while signing out, or null on success. */
        fun signOut(context: Context): Throwable? =
                try {
                    createSignInClient(context).signOut()
                    null
                } catch (t: Throwable) {
                    // Cancellation is rethrown so that a cancelled caller stops, rather than
                    // receiving the cancellation back as an ordinary sign-out error.
                    if (t is CancellationException) throw t
                    log(6, t)
                    t
                }

        /**
         * Tasks.await blocks the calling thread and throws when it is called on the main thread.
         * Here that throw, like every other one, is caught below and the method returns null.
         */
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun getSilentSignInToken(context: Context): String? {
            // Locking on the companion makes concurrent callers run silent sign-in one at a time,
            // so a second caller can wait for up to the first caller's 30 seconds.
            synchronized(GoogleAuthentication) {
                try {
                    val task = createSignInClient(context).run {
                        info(Exception("Attempting GoogleSignInClient.silentSignIn"))

                        silentSignIn()
                    }

                    // Tasks.await returns the task's result. It throws ExecutionException when the
                    // task fails and TimeoutException after 30 seconds, and both are caught and
                    // logged below.
                    val silentSignInAccount = Tasks.await(task, 30L, TimeUnit.SECONDS)

                    // This is null when the task succeeded or failed with something other than an
                    // ApiException.
                    val errorCode = (task.exception as? ApiException)?.statusCode

                    if (task.isSuccessful && silentSignInAccount != null) {
                        info(Exception("GoogleSignInClient.silentSignIn succeeded"))

                        // The token itself can still be null, and a caller gets null here exactly
                        // as it does for a failure.
                        return silentSignInAccount.idToken
                    } else if (task.isSuccessful) {
                        error(Exception("GoogleSignInClient.silentSignIn returned null"))
                    } else if (errorCode == CommonStatusCodes.INTERNAL_ERROR || isConnectionError(errorCode)) {
                        warn(Exception("GoogleSignInClient.silentSignIn failed: $errorCode", task.exception))
                    } else {
                        val errorMessage = getErrorMessage(errorCode)
                        error(Exception("GoogleSignInClient.silentSignIn failed: $errorCode - $errorMessage", task.exception))
                    }
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t

                    log(5, t)
                }
            }

            // Every path except a successful sign-in ends here, so null does not tell the caller
            // which failure happened.
            return null
        }
    }

    /**
     * Holds the last result of isGooglePlayServicesAvailable. It is written before the check that
     * decides whether a client is built, so both the exception message in startSignIn and
     * handleSignInError see it.
     */
    private var availabilityCode: Int? = null

    /**
     * Returns null only for the five listed codes, for which no client is built. Every other code,
     * including success and codes such as SERVICE_UPDATING, still gets a sign-in client.
     */
    private fun createClientIfAvailable(activity: FragmentActivity) =
        GoogleApiAvailability.getInstance().run {
            val code = isGooglePlayServicesAvailable(activity)
            availabilityCode = code

            if (code in listOf(
                            ConnectionResult.SERVICE_MISSING,
                            ConnectionResult.SERVICE_INVALID,           // 9
                            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                            ConnectionResult.SERVICE_DISABLED,
                            ConnectionResult.API_UNAVAILABLE            // 16
                    )
            )
                null
            else createSignInClient(activity)
        }

    /**
     * Request 802 with RESULT_OK means the user went through the Play services dialog, so sign-in
     * restarts and the new account arrives through a later 801 result. Request 802 with any other
     * result, and any other request code, returns null without doing anything.
     */
    fun handleActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): GoogleSignInAccount? {
        if (requestCode == 802 && resultCode == Activity.RESULT_OK)
            startSignIn(activity)
        else if (requestCode == 801)
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)

                // task.result is read only after isSuccessful, because reading it on a failed task
                // throws.
                if (task.isSuccessful && task.result != null) {
                    return task.result!!
                } else {
                    handleSignInError(activity, task.exception, (task.exception as? ApiException)?.statusCode)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // While another sign-in is still in progress, an account that is already cached is
                // returned in place of an error. Without a cached account, the failure is handled
                // like any other.
                if (e is ApiException && e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                    GoogleSignIn.getLastSignedInAccount(activity.applicationContext)?.let {
                        warn(e)
                        return it
                    }
                }
                handleSignInError(activity, e, (e as? ApiException)?.statusCode)
            }

        return null
    }

    fun startSignIn(activity: FragmentActivity) {
        try {
            // A null client or a null sign-in intent throws ActivityNotFoundException carrying the
            // availability code and its name. Both cases therefore reach handleSignInError with no
            // status code, and the branch chosen there depends on availabilityCode alone.
            createClientIfAvailable(activity)?.signInIntent?.let {
                activity.startActivityForResult(it, 801)
            } ?: throw ActivityNotFoundException("Google API unavailable, error code $availabilityCode" +
                    " - ${getErrorMessage(errorCode = null, availabilityCode = availabilityCode)}")
        } catch (e: ActivityNotFoundException) {
            handleSignInError(activity, e)
        }
    }

    /**
     * Cancellation is checked first, then a resolvable Play services error, then a connection
     * error, then an error with nothing to report, and anything else gets the fallback alert. If
     * showing any of these throws, the activity's generic error handler is used.
     */
    private fun handleSignInError(activity: FragmentActivity, t: Throwable?, errorCode: Int? = null) {
        val availabilityCode = this.availabilityCode
        val errorMessage = getErrorMessage(errorCode, availabilityCode)
        var tt: Throwable? = null

        try {
            when {
                // The request counts as cancelled when either status code means cancelled, or when
                // there is no status code and availability is CANCELED. In that case only a toast
                // is shown.
                errorCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || errorCode == CommonStatusCodes.CANCELED ||
                errorCode == null && availabilityCode == ConnectionResult.CANCELED -> {
                    if (t != null) info(t)

                    activity.toast(R.string.request_cancelled)
                    return
                }
                // The status code is preferred over the availability code, and the non-null
                // assertion holds because this branch needs at least one of them. If the error is
                // not resolvable, or no dialog is returned, control falls through to the second
                // when.
                errorCode != null || availabilityCode != null ->
                    GoogleApiAvailability.getInstance().run {
                        if (isUserResolvableError(errorCode ?: availabilityCode!!)) {
                            if (t != null) warn(t)
                            // Request code 802 sends the dialog's result back to
                            // handleActivityResult, which restarts sign-in on RESULT_OK.
                            getErrorDialog(activity, errorCode ?: availabilityCode!!, 802)?.run {
                                CustomFont.styleAlertDialog(this as? AlertDialog)
                                // The casts are optional, so a dialog that is not an AlertDialog
                                // is shown without the font and background styling.
                                if (activity.isDarkTheme) {
                                    (this as? AlertDialog)?.run {
                                        window?.setBackgroundDrawable(ColorDrawable(activity.surfaceColor))
                                    }
                                }
                                showSafely()

                                return
                            }
                        }
                    }
            }

            when {
                isConnectionError(errorCode, availabilityCode) -> {
                    if (t != null) warn(t)
                    activity.toast(R.string.please_check_your_connection)
                }
                // There is no throwable and no error key to show, so a synthetic exception is
                // passed to the activity's handler with the unknown-error key.
                t == null && errorMessage == null -> {
                    Exception("GoogleSignIn.getSignedInAccountFromIntent failed, no error").let { e ->
                        error(e)
                        activity.handleError(Exception("g_sign_in_auth_unknown_error", e))
                    }
                }
                else -> {
                    // Flags that are still unset are fixed to false before the alert reads
                    // contactSupportEnabled.
                    if (signUpEnabled == null)
                        signUpEnabled = false
                    if (contactSupportEnabled == null)
                        contactSupportEnabled = false

                    // When no throwable was given, one is built from the status code, or from the
                    // availability code if there is no status code.
                    error(t ?: Exception("GoogleSignIn.getSignedInAccountFromIntent failed with code ${errorCode ?: availabilityCode} - $errorMessage"))

                    activity.alertCompat(
                            str(R.string.google_sign_in_unavailable_description) + "\n\n" +
                                    str(R.string.already_signed_up_q_try_resetting_your_password_etc) +
                                    "\n\n" + str(R.string.new_user_q_try_register_with_your_email_etc),
                            str(R.string.google_sign_in_unavailable_title)
                    ) {
                        positiveButton(R.string.reset_password) { d ->
                            onResetPasswordClick(d)
                        }

                        negativeButton(R.string.register_with_email) { d ->
                            onContinueWithEmailClick(d)
                        }

                        if (contactSupportEnabled == true) {
                            neutralButton(getStringWithArgs(R.string.contact_s, AppInfo.supportName)) { d ->
                                onContactSupport(activity, errorMessage, t, d)
                            }
                        }
                    }.showAlert()
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t

            // Keeping the failure lets the step below fall back to the activity's error handler
            // when the toast, dialog or alert itself could not be shown.
            tt = t
            log(6, t)
        }

        if (tt != null) {
            // Here t is the method's parameter again, because the catch variable hides it only
            // inside the catch.
            if (t != null) error(t)

            // The key gains an underscore and the error key when one is known: an errorMessage of
            // "abc" gives "g_sign_in_auth_unexpected_error_abc". The cause is the original error
            // if there is one, otherwise the failure to show the UI.
            activity.handleError(Exception("g_sign_in_auth_unexpected_error" + (errorMessage?.let { "_$it" } ?: ""), t ?: tt))
        }
    }

    private fun onContinueWithEmailClick(di: DialogInterface) {
        // The dialog argument is not used; the action leaves this class only as a bus event
        // carrying the command name.
        BusEvent("cmdContinueWithEmail").send()
    }

    private fun onResetPasswordClick(di: DialogInterface) {
        BusEvent("cmdResetPassword").send()
    }

    private fun onContactSupport(activity: FragmentActivity, errorMessage: String?, t: Throwable?, di: DialogInterface) {
        activity.contactSupport(Support.LIVE_BUG) {
            // The reason mirrors the error keys above and uses "unknown_error" when no message
            // could be built. A stack trace is attached only when a throwable exists.
            it.put("reason", "g_sign_in_auth_${errorMessage ?: "unknown_error"}")
            if (t != null)
                it.put("error", t.stackTraceString().trimDebugLines())
        }
    }
}

/** Frames of the platform and the coroutine machinery, which say nothing about the failure. */
private val debugFramePrefixes = listOf("java.", "javax.", "kotlin.", "kotlinx.coroutines.", "android.", "androidx.", "com.android.internal.", "dalvik.")

/** The stack trace without the frames of [debugFramePrefixes]. */
private fun String.trimDebugLines(): String =
    lineSequence().filterNot { line ->
        val frame = line.trim()
        // Only lines that start with "at " after trimming count as frames, so message and "Caused
        // by:" lines are kept. For example, "    at java.lang.Thread.run(Thread.java)" is dropped,
        // while app frames such as "at com.dorderio..." are kept.
        frame.startsWith("at ") && debugFramePrefixes.any { frame.startsWith("at $it") }
    }.joinToString("\n")
