/*
 * Shows a dialog saying a project's imported PDF failed, and offers to send the case to support.
 * The dialog's dismissal always ends the activity. Sending is wired in after the dialog is shown,
 * so the report completes before the dialog closes.
 */
package com.dorderio.app.activity

import android.content.DialogInterface
import android.os.Bundle
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.pdfNameOf
import com.dorderio.app.utilities.showSupportMessage
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.utilities.test.feedback
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.setCancelButton

class SendPdfActivity : ToolbarActivity() {

    override val contentLayoutId = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.report_pdf)

        // Without a project id the activity closes before any dialog is built.
        val projectId = intent.getStringExtra("argProjectId") ?: return finish()
        val pdf = pdfNameOf(projectId)
        // This is null when the project has no PDF name or no URL was stored; the dialog text then
        // falls back to "PDF".
        val url = pdf?.let { pdfName -> usagePrefs.getString("prefsKeyNameForUrl_$pdfName") }

        alertCompat(
            getStringRes(R.string.holy_moly_the_pdf_you_imported_is_not_responding) + "\n" +
                    getStringRes(R.string.can_one_of_our_developers_check_your_file_to_investigate_this_further_q),
            getStringWithArgs(R.string.failed_to_import_s, url ?: "PDF")
        ) {
            setPositiveButton(R.string.send_pdf) { }
            setCancelButton { }
        }.showAlert(feedback.button.contact.key)?.run {
            // Replaces the default positive action so the dialog stays open until the report is handled
            getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                showSupportMessage(
                    "FAILED PDF IMPORT: $projectId ${pdf?.hideUrl() ?: "-URL missing-"}",
                    arrayOf("PDF_fail")
                ) {
                    // Dismissing here fires the listener below, which finishes the activity.
                    dismissSafely()
                }
            }
            setOnDismissListener { finish() }
        }
    }
}
