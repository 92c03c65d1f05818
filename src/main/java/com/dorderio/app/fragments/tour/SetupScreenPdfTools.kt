/*
 * Account setup step that asks which tools the user wants, using a toggle group whose "other"
 * button reveals a text field. Next is enabled only while at least one button is checked. Saved
 * answers from Cache are checked again once the group is laid out. Submit sends each checked tag
 * as a profile pair, tracks it in Analytics and finishes the activity.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserProfile
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.clearError
import com.dorderio.core.util.enteredText
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.messageOrClassName
import com.dorderio.core.util.onEnterListener
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setErrorFromResource
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.concurrent.CancellationException

class SetupScreenPdfTools : AccountSetupScreen() {

    override val screen = Screen.SETUP_PDF_TOOLS

    val toolsGroup by FragmentLazyView<MaterialButtonToggleGroup>(this, R.id.llUserTools)
    /**
     * Nullable view: every use goes through ?., so the screen still works when the layout has no
     * text field.
     */
    private val otherInput by FragmentLazyView<EditText?>(this, R.id.etOther, true)
    val otherButton by FragmentLazyView<MaterialButton>(this, R.id.rbOther)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tvTitle).text =
            getStringWithArgs(R.string.what_would_you_like_to_use_s_for_q, com.dorderio.app.utilities.AppInfo.appName())

        toolsGroup.addOnButtonCheckedListener { group, id, isChecked ->
            if (id == R.id.rbOther) {
                otherInput?.visibility = if (isChecked) View.VISIBLE else View.GONE

                if (!isChecked) {
                    otherInput?.clearFocus()
                }
            }

            // This is checked again on every change, so Next follows the whole group and not just
            // the tapped button.
            setNextEnabled(group.checkedButtonIds.isNotEmpty())
        }

        setNextEnabled(toolsGroup.checkedButtonIds.isNotEmpty())

        otherInput?.onEnterListener { onSubmit() }

        val answers = Cache.accountSetupAnswers
        val uses = answers?.get("pdf_specific_use")

        // Restoring runs after layout; uses is the cached list of saved strings.
        if (uses != null) toolsGroup.onLaidOut {
            for (use in uses) {
                try {
                    // A stored "other" answer carries typed text after the tag, so no view has
                    // that tag. The lookup throws, the error is logged, and the prefix check below
                    // restores that answer instead.
                    toolsGroup.check(toolsGroup.findViewWithTag<View>(use).id)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    2.logMessage(messageOrClassName(e))
                }

                // Example: with the other tag T and a stored "T notes", the field gets what is
                // left after removing T, and the other button is checked.
                if (use.startsWith(otherButton.tag.toString())) {
                    otherInput?.setText(use.removePrefix(otherButton.tag.toString()))
                    otherButton.isChecked = true
                }
            }
        }
    }

    override fun onSubmit() {
        // Ignores a submit, such as Enter in the text field, that arrives after the activity or
        // view is gone.
        if (isActivityActive && hasActiveView) {
            val uses = toolsGroup.checkedButtonIds.map {
                toolsGroup.findViewById<View>(it).tag.toString()
            }
            val others = uses.any { it == otherButton.tag }
            // This is empty whenever "other" isn't selected; it is added only to the "other" answer.
            val otherText = (if (others) otherInput?.enteredText else null) ?: ""

            otherInput?.clearError()

            // If other is checked and the field is empty, an error shows and nothing is sent.
            // Otherwise the progress indicator stays until the then callback hides it.
            if (others && otherText.isEmpty()) {
                otherInput?.setErrorFromResource(R.string.must_not_be_empty)
            } else {
                setMainProgressVisibility(View.VISIBLE)

                // Each checked tag becomes its own "pdf_specific_use" pair. Only the "other" value
                // gets a space and the typed text appended, the form the restore above reads back.
                activity?.updateUserProfile(
                    *uses.map { "pdf_specific_use" to (it + if (it == otherButton.tag) " $otherText" else "") }.toTypedArray(),
                    then = { _ ->
                        setMainProgressVisibility(View.GONE)
                        true
                    }
                ) {
                    // Analytics get the bare tags; the typed text goes to a separate event only
                    // when other is checked.
                    uses.forEach {
                        Analytics.track("pdf_specific_use", mapOf("value" to it))
                    }

                    if (others)
                        Analytics.track("pdf_specific_use_other", mapOf("value" to otherText))

                    activity?.finish()
                }
            }
        }
    }

    override val layoutRes = R.layout.fragment_setup_pdf_tools
}
