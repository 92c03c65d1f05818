/*
 * Collects a company name and short, medium and long taglines on one setup tour step, prefilling
 * them from the user's details and saving them back before moving on. showUserDetails fills each
 * field and wires the keyboard submit of the last field. onCreateView hides the medium and long
 * fields for the logo micro app. As on the other tour dialogs, the positive button only gets its
 * handler in onDialogCreated. submit requires a name and a short tagline, then saves all four
 * values, logs which were filled and advances.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.util.FieldErrorClearer
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.fragmentLazyView
import com.dorderio.core.util.onSubmit
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.textTrimmed

class SetupPlaceholdersCompany : PlaceholderDetailsSetup() {

    override val screen = DialogScreen.SETUP_PLACEHOLDERS_COMPANY

    //region View lookup
    override val errorView: View? by FragmentLazyView<View>(this, R.id.bRefresh, true)

    override val contentView: View? by FragmentLazyView<View>(this, R.id.llContent, true)

    private val companyNameField by fragmentLazyView<EditText>(R.id.etCompanyName)

    val shortTaglineField by fragmentLazyView<EditText>(R.id.etShortTagline)

    val mediumTaglineField by fragmentLazyView<EditText>(R.id.etMediumTagline)

    val longTaglineField by fragmentLazyView<EditText>(R.id.etLongTagline)

    val mediumTaglineLayout by fragmentLazyView<View>(R.id.tilMediumTagline)

    val longTaglineLayout by fragmentLazyView<View>(R.id.tilLongTagline)
    //endregion

    //region Data binding
    override fun showUserDetails(userDetails: Map<String, Collection<String>>) {
        // A missing key or an empty collection leaves the field blank; only the first value of
        // each key is used.
        companyNameField.setText(userDetails["company_name"]?.firstOrNull() ?: "")
        shortTaglineField.setText(userDetails["slogan_short"]?.firstOrNull() ?: "")
        mediumTaglineField.setText(userDetails["slogan_medium"]?.firstOrNull() ?: "")
        longTaglineField.setText(userDetails["slogan_long"]?.firstOrNull() ?: "")

        // Pressing the keyboard action on the long tagline runs the same validation and save as
        // the Next button.
        longTaglineField.onSubmit { submit() }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (microApp == MicroApp.LOGO) {
            // The fields are only hidden, so their prefilled values are still read and sent back
            // unchanged by submit.
            mediumTaglineLayout.visibility = View.GONE
            longTaglineLayout.visibility = View.GONE
        }
    }

    override fun buildDialog(db: AlertDialog.Builder) {
        super.buildDialog(db)
        // The click is handled by the listener set in onDialogCreated
        db.setPositiveButton(R.string.next) { _, _ -> }
    }

    override fun onDialogCreated(d: AlertDialog) {
        resetState()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    private fun submit() {
        // The visible progress view doubles as a busy flag, so taps during a save are ignored.
        if (mainProgress?.visibility != View.VISIBLE) {
            hideContent(View.VISIBLE)

            // Errors from a previous attempt are cleared first, so only the current problems are
            // shown.
            FieldErrorClearer.clearErrors(companyNameField, shortTaglineField, mediumTaglineField, longTaglineField)

            val companyName: String = companyNameField.textTrimmed
            val shortTagline: String = shortTaglineField.textTrimmed
            val mediumTagline: String = mediumTaglineField.textTrimmed
            val longTagline: String = longTaglineField.textTrimmed
            var errors = false

            // Both checks always run, so an empty name and an empty short tagline are flagged
            // together rather than one per attempt.
            if (companyName.isEmpty()) {
                companyNameField.setErrorFromResource(R.string.must_not_be_empty)
                errors = true
            }

            if (shortTagline.isEmpty()) {
                shortTaglineField.setErrorFromResource(R.string.must_not_be_empty)
                errors = true
            }

            // On a validation failure the progress is hidden again and no request is sent.
            if (errors) {
                hideContent(View.GONE)
            } else {
                activity?.updateUserDetails(
                    "company_name" to companyName,
                    "slogan_short" to shortTagline,
                    "slogan_medium" to mediumTagline,
                    "slogan_long" to longTagline,
                    onError = { _ ->
                        hideContent(View.GONE)
                        true
                    }
                ) {
                    // Validation already ensured the name and short tagline are non-empty, so
                    // those two events always fire; the medium and long events fire only when
                    // filled.
                    if (companyName.isNotEmpty()) Analytics.logEvent("company_name")
                    if (shortTagline.isNotEmpty()) Analytics.logEvent("slogan_short")
                    if (mediumTagline.isNotEmpty()) Analytics.logEvent("slogan_medium")
                    if (longTagline.isNotEmpty()) Analytics.logEvent("slogan_long")
                    goToNextStep()
                }
            }
        }
    }
    //endregion
}
