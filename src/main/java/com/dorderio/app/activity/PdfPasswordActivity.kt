/*
 * Asks for a PDF's password and stores it encrypted under a per-path prefs key. If a conversion
 * entry exists for that path, it then starts the conversion service; otherwise it shows progress
 * while unlockPdf runs. The confirmed flag and the dismiss listeners decide which dialog
 * dismissals finish the activity.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.text.InputType
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.unlockPdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putString2
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.core.util.encrypt
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.startServiceCompat
import com.dorderio.businesscards.R

class PdfPasswordActivity : ToolbarActivity() {

    override val layoutId get() = R.layout.activity_container_no_toolbar

    /** Path of the PDF to unlock, passed as the "item" extra. */
    private val filePath: String? get() = intent.getStringExtra("item")

    /** Ordinal of the [FileAction] that opened this screen, passed as the "index" extra. */
    private val fileAction: Int get() = intent.getIntExtra("index", -1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.enter_password)

        // The local copy lets the compiler smart-cast to non-null, since the property re-reads the
        // intent on every access.
        val filePath = filePath

        if (filePath.isNullOrEmpty()) {
            finish()
            return
        }

        // Set once an unlock attempt is running, so dismissing the password dialog doesn't close the activity
        var confirmed = false

        // fileAction is -1 without the extra, which matches no ordinal, so wrong_password shows
        // only for REENTER_PASSWORD.
        showEditTextDialog(
            R.string.enter_password,
            R.string.password,
            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD,
            showError = {
                if (fileAction == FileAction.REENTER_PASSWORD.ordinal)
                    setErrorFromResource(R.string.wrong_password)
            }
        ) { password ->
            if (password.isNotEmpty()) {
                // For example, path /a.pdf is stored under prefsKeyPdfPasswordForPath_/a.pdf.
                prefs.putString2("prefsKeyPdfPasswordForPath_$filePath", password.encrypt())

                // confirmed stays false on this branch, so dismissing the password dialog finishes
                // the activity.
                if (prefs.contains("prefsKeyPdfConversionForPath_$filePath"))
                    startServiceCompat<PdfConvertService>("item" to filePath)
                else {
                    confirmed = true

                    showProgress(getStringWithArgs(R.string.trying_to_read_s, "PDF"))

                    progressDialog?.setOnDismissListener {
                        finish()
                    }

                    // Clearing the listener in unlockPdf's callback keeps a later progress
                    // dismissal from finishing the screen.
                    unlockPdf(filePath) {
                        progressDialog?.setOnDismissListener(null)
                    }
                }
                null
            } else
                R.string.please_specify
        }?.setOnDismissListener {
            if (!confirmed)
                finish()
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdUseCreditCancelled" -> {
                // Only a cancel whose count equals this path's hashCode closes the screen; other
                // commands are ignored.
                if (!filePath.isNullOrEmpty() && event.count == filePath!!.hashCode())
                    finish()
            }
        }
    }
}
