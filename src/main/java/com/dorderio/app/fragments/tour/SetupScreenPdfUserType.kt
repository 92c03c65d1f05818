/*
 * Asks the user to pick a PDF user type from a toggle group, where the other button reveals a
 * free-text field. Next is enabled while any button is checked. On view creation, the last stored
 * pdf_general_use value in Cache.details is restored, either by matching a button tag or as the
 * other button plus its text. onSubmit checks the other text, shows progress and sends the value
 * through showDialogWithParams, logging analytics and opening the PDF tools screen on success.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.showDialogWithParams
import com.dorderio.businesscards.R
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.addOnSubmitListener
import com.dorderio.core.util.clearError
import com.dorderio.core.util.getTextOrNull
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.messageOrClassName
import com.dorderio.core.util.normalizeValue
import com.dorderio.core.util.setErrorFromResource
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.concurrent.CancellationException

class SetupScreenPdfUserType : AccountSetupScreen() {
    override val screen = Screen.SETUP_PDF_USER_TYPE

    val userTypeGroup: MaterialButtonToggleGroup by FragmentLazyView(this, R.id.rgUserType)
    private val otherEditText: EditText? by FragmentLazyView(this, R.id.etOther, true)
    private val otherButton: MaterialButton by FragmentLazyView(this, R.id.rbOther)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Shows or hides the other field with its button, drops its focus when unchecked, and
        // recomputes Next from the whole group on every change.
        userTypeGroup.addOnButtonCheckedListener { group, checkedId, isChecked ->
            if (checkedId == R.id.rbOther) {
                otherEditText?.visibility = if (isChecked) View.VISIBLE else View.GONE

                if (!isChecked)
                    otherEditText?.clearFocus()
            }

            val checked = group.checkedButtonIds.isNotEmpty()

            setNextEnabled(checked)
        }

        // The listener fires only on later changes, so the starting state of Next is set here.
        setNextEnabled(userTypeGroup.checkedButtonIds.isNotEmpty())

        otherEditText?.addOnSubmitListener {
            onSubmit()
        }

        // The stored value is matched by tag. For an unknown tag, findViewWithTag returns null and
        // reading its id throws, so the catch hands back the throwable as error.
        // CancellationException is rethrown instead.
        Cache.details?.get("pdf_general_use")?.lastOrNull()?.normalizeValue()?.let { selection ->
            val error = try {
                userTypeGroup.check(userTypeGroup.findViewWithTag<View>(selection).id)
                null
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                2.logMessage(t.messageOrClassName())
                t
            }

            // No predefined option has this tag, so it was a custom "other" value
            if (error != null && selection.startsWith(otherButton.tag.toString())) {
                // onSubmit stores the other tag, a space, then the text, so removing only the tag
                // leaves that leading space in the field.
                otherEditText?.setText(selection.removePrefix(otherButton.tag.toString()))
                otherButton.isChecked = true
            }
        }
    }

    override fun onSubmit() {
        // Also reached from the other field's submit listener, so it returns early when the
        // activity or view is gone.
        if (!isActivityActive || !hasActiveView)
            return

        val button = userTypeGroup.findViewById<View>(userTypeGroup.checkedButtonId)
        val value = button.tag.toString()
        val hasOther = value == otherButton.tag
        // Becomes an empty string when other is not chosen, the field is absent or getTextOrNull
        // gives null, so the empty check below covers all three.
        val otherValue =
            (if (hasOther) {
                otherEditText?.getTextOrNull()
            } else null) ?: ""

        otherEditText?.clearError()

        if (hasOther && otherValue.isEmpty()) {
            otherEditText?.setErrorFromResource(R.string.must_not_be_empty)
            return
        }

        setMainProgressVisibility(View.VISIBLE)

        // The value sent joins the tag and the other text with a space. onFailure hides the
        // progress and returns true; onSuccess leaves the progress as is while it logs and opens
        // the next screen.
        activity?.apply {
            showDialogWithParams(
                params = arrayOf(
                    "pdf_general_use" to value + if (hasOther) " $otherValue" else ""
                ),
                onFailure = { _ ->
                    setMainProgressVisibility(View.GONE)
                    true
                },
                onSuccess = {
                    Analytics.logEvent(
                        "pdf_general_use",
                        mapOf("value" to value)
                    )

                    if (hasOther) {
                        Analytics.logEvent(
                            "pdf_general_use_other",
                            mapOf("value" to otherValue)
                        )
                    }

                    openScreen(Screen.SETUP_PDF_TOOLS)
                }
            )
        }
    }

    override val layoutRes = R.layout.fragment_setup_pdf_user_type
}
