/*
 * Dialog step that collects company contact details. showUserDetails fills the fields from a map
 * of saved details. The Next button, or submitting the second address line, calls saveDetails.
 * Saving shows the progress indicator and sends all five fields under their detail keys. On
 * success it logs an analytics event for each non-empty field and moves to the next step. A text
 * watcher keeps the phone number '+'-prefixed as it is typed.
 */
package com.dorderio.app.fragments.tour

import androidx.core.widget.doAfterTextChanged
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.lazyFragmentView
import com.dorderio.core.util.onSubmit
import com.dorderio.core.util.textOf

class SetupPlaceholdersContact : PlaceholderDetailsSetup() {

    override val screen = DialogScreen.SETUP_PLACEHOLDERS_CONTACT

    private val refreshView by lazyFragmentView<View>(R.id.bRefresh, ignoreTouchMinimumSize = true)

    private val contentLayout by lazyFragmentView<View>(R.id.llContent, ignoreTouchMinimumSize = true)

    private val phoneNumberField by lazyFragmentView<EditText>(R.id.etPhoneNumber)

    val websiteField by lazyFragmentView<TextView>(R.id.etWebsiteUrl)

    private val emailField by lazyFragmentView<TextView>(R.id.etEmail)

    val addressLine1Field by lazyFragmentView<TextView>(R.id.etAddressLine1)

    val addressLine2Field by lazyFragmentView<TextView>(R.id.etAddressLine2)

    override fun setupDialogBuilder(db: AlertDialog.Builder) {
        super.setupDialogBuilder(db)

        // The empty handler only makes the button exist; setupDialog then replaces its listener,
        // so a tap runs saveDetails without the dialog closing on its own.
        db.setPositiveButton(R.string.next) { _, _ -> }
    }

    override fun setupDialog(d: AlertDialog) {
        super.setupDialog(d)

        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { saveDetails() }
    }

    /**
     * The refresh button acts as the error view and llContent as the content view for the base
     * class.
     */
    override val errorView get() = refreshView

    override val contentView get() = contentLayout

    override fun showUserDetails(userDetails: Map<String, Collection<String>>) {
        // Each field takes the first value stored under its key, or an empty string when the key
        // is missing or has no values.
        websiteField.text = userDetails["company_website"]?.firstOrNull().orEmpty()
        emailField.text = userDetails["company_email"]?.firstOrNull().orEmpty()
        phoneNumberField.setText(userDetails["company_phone_number"]?.firstOrNull().orEmpty())
        addressLine1Field.text = userDetails["address_line_1"]?.firstOrNull().orEmpty()
        addressLine2Field.text = userDetails["address_line_2"]?.firstOrNull().orEmpty()

        // Submitting from the last address field runs the same save as the positive button.
        addressLine2Field.onSubmit { saveDetails() }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Make sure the number starts with '+' and drop a leading 0, or a 0 or 1 right after "+1"
        phoneNumberField.doAfterTextChanged { editable ->
            val it = editable ?: return@doAfterTextChanged
            // Edits to the Editable fire this listener again, so the rules repeat until none
            // applies: "+1012" becomes "+112", then "+12", and typing "0" gives "+0", then "+".
            if (it.startsWith('+')) {
                if (it.startsWith("+0"))
                    it.delete(1, 2)
                else if (it.startsWith("+10") || it.startsWith("+11"))
                    it.delete(2, 3)
            } else {
                // Text without a leading '+' gets one, so clearing the field leaves just "+".
                it.insert(0, "+")
            }
        }
    }

    private fun saveDetails() {
        // The progress indicator doubles as an in-flight flag, so a second tap or keyboard submit
        // is ignored while a save is already running.
        if (mainProgress?.isVisible != true) {
            setMainProgressVisibility(View.VISIBLE)

            // The values are read once, so the request and the analytics in the success callback
            // use the same snapshot.
            val website = websiteField.textOf
            val email = emailField.textOf
            val phoneNumber = phoneNumberField.textOf
            val address1 = addressLine1Field.textOf
            val address2 = addressLine2Field.textOf

            // On error the progress indicator is hidden again, which lets the next tap start a new
            // save.
            activity?.updateUserDetails(*arrayOf(
                Pair("company_website", website),
                Pair("company_email", email),
                Pair("company_phone_number", phoneNumber),
                Pair("address_line_1", address1),
                Pair("address_line_2", address2)
            ), onError = { _ ->
                setMainProgressVisibility(View.GONE)
                true
            }) {
                // One analytics event is logged per non-empty field, named after that field's key.
                if (website.isNullOrEmpty())
                    Unit
                else
                    Analytics.logSimpleEvent("company_website")

                if (email.isNullOrEmpty())
                    Unit
                else
                    Analytics.logSimpleEvent("company_email")

                if (phoneNumber.isNullOrEmpty())
                    Unit
                else
                    Analytics.logSimpleEvent("company_phone_number")

                if (address1.isNullOrEmpty())
                    Unit
                else
                    Analytics.logSimpleEvent("address_line_1")

                if (address2.isNullOrEmpty())
                    Unit
                else
                    Analytics.logSimpleEvent("address_line_2")

                // The progress indicator is not hidden on success, so further saves stay blocked
                // after moving on.
                goToNextStep()
            }
        }
    }

}
