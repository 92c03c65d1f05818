/*
 * Turns a raw PDF file opened from outside the app into a project handed to action, and reports
 * each outcome to Analytics under eventPrefix with via. The project is built off the UI thread;
 * then the PDF is either validated or the user is first routed through sign-in or terms
 * acceptance. The password prompt and terms acceptance both re-enter handleRawPdf with the same
 * arguments, and a password entered in the prompt is read back from preferences on that retry. A
 * visible progress dialog is the sign that the flow is still wanted: when it is gone at a decision
 * point, the file is deleted instead of continuing.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import android.text.InputType
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.test.feedback
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.formatString
import com.dorderio.core.base.setPref
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.alert
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.decrypt
import com.dorderio.core.util.deleteQuietly
import com.dorderio.core.util.encrypt
import com.dorderio.core.util.launchUiNow
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.textInputDialog
import com.dorderio.core.util.toast
import kotlinx.coroutines.withContext
import java.io.File

internal fun ToolbarActivity.handleRawPdf(
    file: File,
    via: String,
    eventPrefix: String,
    originalPath: String,
    folderId: Long?,
    dismissProgressWhenDone: Boolean,
    forceTemporaryProject: Boolean,
    action: (Project) -> Unit,
) {
    lifecycleScope.launchUiNow {
        // On a retry the progress is usually still showing, so it is not shown a second time.
        if (!(progressDialog?.isShowing == true))
            showProgress(formatString(R.string.fetching_file_s, file.name))

        val userPrefs = userPreferences
        // Preferences are read on the UI thread and then passed to the background fetch and to the
        // later password and result steps.
        val (success, project) = withContext(backgroundDispatcher) {
            tryToFetchProjectForRawPdf(userPrefs, file, folderId, originalPath)
        }

        // Both of the other branches return from the coroutine, so result only ever holds the code
        // from validatePdf.
        val result = if (!success || file.path.isEmpty()) {
            Analytics.track(
                "$eventPrefix PDF fail",
                mapOf("via" to via, "error" to "file_not_found")
            )

            if (hideProgress())
                toast(R.string.unable_to_read_selected_pdf)
            return@launchUiNow
        } else if (isSignedIn() || isSigningIn() || !requiresSignIn()) {
            validatePdf(file, project.password)
        } else {
            // If the terms are already accepted, only sign-in is left, so remoteMissing true leads
            // to the sign-in screen and false leads to the terms question.
            val remoteMissing = isTermsAccepted()
            Analytics.track(
                "$eventPrefix PDF WIP",
                mapOf("via" to via, "error" to (if (remoteMissing) "pending_authentication" else "pending_accept_terms"))
            )

            if ((progressDialog?.isShowing == true)) {
                if (remoteMissing) {
                    showSignIn(onCancel = { hideProgress() })
                } else {
                    askToAcceptTerms(onDecline = { hideProgress() }) {
                        // Accepting the terms restarts the whole flow for the same file with
                        // identical arguments.
                        handleRawPdf(file, via, eventPrefix, originalPath, folderId, dismissProgressWhenDone, forceTemporaryProject, action)
                    }
                }
            } else  {
                // With no progress showing, the flow is treated as abandoned and the fetched file
                // is removed.
                file.deleteQuietly()
            }

            return@launchUiNow
        }

        // -3: unsupported XFA form, -1: password required or wrong, 0 and -2: unreadable file
        when (result) {
            0, -2 -> {
                Analytics.track(
                    "$eventPrefix PDF fail",
                    mapOf("via" to via, "error" to "io_error")
                )

                if (hideProgress())
                    toast(R.string.unable_to_read_selected_pdf)
                else
                    file.deleteQuietly()

                return@launchUiNow
            }
            -1 -> {
                Analytics.track(
                    "$eventPrefix PDF WIP",
                    mapOf("via" to via, "error" to (if (project.password.isEmpty()) "pending_password" else "wrong_password"))
                )
                // Set once a password starts a retry, so the dismiss listener then neither deletes
                // the file nor hides the progress.
                var dontDelete = false

                if ((progressDialog?.isShowing == true)) {
                    textInputDialog(
                        if (project.password.isEmpty()) R.string.pdf_is_protected_by_a_password else R.string.wrong_password,
                        R.string.password,
                        R.string.please_enter_password,
                        inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
                    ) { password ->
                        if (password.isNotEmpty()) {
                            // Stored encrypted under the file path, the same key that
                            // tryToFetchProjectForRawPdf decrypts on the retry, so the new attempt
                            // validates with this password.
                            userPrefs.setPref("prefsKeyPdfPasswordForPath_" + file.path, password.encrypt())
                            handleRawPdf(file, via, eventPrefix, originalPath, folderId, dismissProgressWhenDone, forceTemporaryProject, action)
                            dontDelete = true
                            // The lambda gives null for a non-empty password and the
                            // please_specify string resource for an empty one.
                            null
                        } else
                            R.string.please_specify
                    }?.setOnDismissListener {
                        // Cancelling the prompt without a password ends the flow, removes the file
                        // and hides the progress.
                        if (!dontDelete) {
                            file.deleteQuietly()
                            hideProgress()
                        }
                    }
                } else
                    file.deleteQuietly()

                return@launchUiNow
            }
            -3 -> {
                Analytics.track(
                    "$eventPrefix PDF fail",
                    mapOf("via" to via, "error" to "unsupported_xfa")
                )

                if ((progressDialog?.isShowing == true)) {
                    alert(
                        "Adobe LiveCycle Forms Designer",
                        stringOf(R.string.unsupported_file_format)
                    ) {
                        cancelButton { }
                        positiveButton(formatString(R.string.contact_s, AppConfig.supportTeamName)) {
                            contactSupport { json -> json.put("reason", "unsupported_xfa_pdf") }
                        }
                    }.showAlert(testKey = feedback.button.contact.key)?.setOnDismissListener {
                        file.deleteQuietly()
                        hideProgress()
                    }
                } else
                    file.deleteQuietly()

                return@launchUiNow
            }
            else -> Unit
        }

        // Any other code counts as a readable PDF, but it is only prepared if the progress is
        // still showing.
        if ((progressDialog?.isShowing == true)) {
            preparePdfProject(project, false, null, this) { preparedProject ->
                handleRawPdfResult(
                    preparedProject,
                    eventPrefix,
                    via,
                    forceTemporaryProject,
                    this@handleRawPdf,
                    dismissProgressWhenDone,
                    action,
                    file,
                    userPrefs
                )
            }
        } else
            file.deleteQuietly()
    }
}

/**
 * The PDF project of the raw PDF [file], listed under the path it was opened from
 * ([originalPath]) and carrying the password stored for the file; false when the file is gone.
 */
private fun tryToFetchProjectForRawPdf(prefs: SharedPreferences, file: File, folderId: Long?, originalPath: String): Pair<Boolean, Project> {
    // A URL saved for the original path takes priority, and the path itself is the fallback; a
    // missing folderId becomes 0.
    val url = prefs.getString("prefsKeyUrlForPath_$originalPath", null) ?: originalPath
    val project = Project.createProjectFromUrl(url, prefs, file.name, file.path, folderId = folderId ?: 0L)
    // An empty string means no password is stored, which the -1 branch reports as pending_password
    // instead of wrong_password.
    project.password = prefs.getString("prefsKeyPdfPasswordForPath_" + file.path, null)?.decrypt().orEmpty()
    // The existence check runs after the project is built, so a project comes back even when the
    // file is gone.
    return file.exists() to project
}

/**
 * Asks the user to accept the terms of use: accepting records the consent and runs [onAccept];
 * declining or closing the question runs [onDecline].
 */
private fun ToolbarActivity.askToAcceptTerms(onDecline: () -> Unit, onAccept: () -> Unit) {
    var accepted = false
    alert(getString(R.string.i_agree_to_the_s_terms_of_use, AppInfo.appName), getString(R.string.terms_of_service)) {
        positiveButton(R.string.action_accept) {
            accepted = true
            provideUserConsent(this@askToAcceptTerms, true)
            onAccept()
        }
        cancelButton { }
    }.showAlert()?.setOnDismissListener {
        // Accepting also closes the alert, and the flag keeps that dismissal from calling
        // onDecline.
        if (!accepted) onDecline()
    }
}
