/*
 * Tour dialog step where the user ticks the kinds of projects they use the app for, plus a
 * free-text "other" entry. On view creation, earlier answers in Cache.userProjects are restored by
 * ticking the checkbox at each stored enum's ordinal. The Next button's listener is attached after
 * the dialog is built and runs submitSelection, which turns the ticks into storage strings and
 * sends them through submitUserDetails. On success it logs analytics and opens SETUP_FORMATS,
 * while Back returns to SETUP_USER_TYPE.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserProjectsType
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.handleError
import com.dorderio.app.utilities.submitUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.enumName
import com.dorderio.core.util.storageKey
import com.dorderio.core.util.textString
import com.dorderio.core.util.onActionNext
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.messageOrClassName
import com.dorderio.core.util.showToast
import java.util.concurrent.CancellationException

class SetupProjects : TourDialog() {

    override val selectedIndex: Int
        get() = 1

    override val screen: DialogScreen
        get() = DialogScreen.SETUP_PROJECTS

    /**
     * Children of this group must be CheckBoxes in the same order as UserProjectsType values,
     * since restoring and submitting both map between them by position.
     */
    val userProjectsView by FragmentLazyView<ViewGroup>(this, R.id.llUserProjects)
    private val otherEditText by FragmentLazyView<EditText>(this, R.id.etOther)
    private val otherCheckBox by FragmentLazyView<CompoundButton>(this, R.id.cbOther)

    override val layoutResId: Int
        get() = R.layout.dialog_setup_projects

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        setupIndicators()

        // Unchecking "other" hides the text field and drops its focus so hidden input no longer
        // holds the keyboard.
        otherCheckBox.setOnCheckedChangeListener { _, isChecked ->
            otherEditText.visibility = if (isChecked) View.VISIBLE else View.GONE

            if (!isChecked)
                otherEditText.clearFocus()
        }

        // The text field's next action runs the same submission as the Next button.
        otherEditText.onActionNext(::submitSelection)


        // Retrieve from cache
        val savedUserProjects = Cache.userProjects?.get("dorderio_specific_use")

        if (savedUserProjects != null) {
            for (projectTypeString in savedUserProjects) {
                // An unknown name makes valueOf throw, and a missing child makes the CheckBox cast
                // fail; the failure is kept so the string can be tried as an "other" entry below.
                val failure = try {
                    val projectType = UserProjectsType.valueOf(projectTypeString.enumName)
                    (userProjectsView.getChildAt(projectType.ordinal) as CheckBox).isChecked = true
                    null
                } catch (t: Throwable) {
                    // Cancellation is rethrown so it is not swallowed as a parse failure.
                    if (t is CancellationException) throw t
                    2.logMessage(t.messageOrClassName)
                    t
                }

                // Saved values that are no enum name may hold the "other" type followed by the user's text
                if (failure != null) {
                    val otherProjectType = UserProjectsType.OTHER_PROJECTS

                    // A stored "<other key> gardening" puts "gardening" in the field and ticks the
                    // "other" box.
                    if (projectTypeString.startsWith(otherProjectType.storageKey)) {
                        otherEditText.setText(projectTypeString.removePrefix(otherProjectType.storageKey).trim())
                        otherCheckBox.isChecked = true
                    }
                }
            }
        }
    }

    override fun setupDialogBuilder(db: AlertDialog.Builder) {
        // This empty listener is replaced in setupDialog, where the real click handling is
        // attached to the button.
        db.setPositiveButton(R.string.next) { _, _ -> }
            .setNegativeButton(R.string.back) { _, _ -> showDialog(DialogScreen.SETUP_USER_TYPE) }
    }

    override fun setupDialog(d: AlertDialog) {
        clearStartupPref()

        // A listener set directly on the button replaces the builder's handler, so the dialog
        // stays open for the toast or the pending request.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val failure = try {
                submitSelection()
                null
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                // Errors thrown while building or sending the selection are logged, then handed to
                // the activity's error handling.
                logThrowable(6, t)
                t
            }

            if (failure != null)
                activity?.handleError(throwable = failure)
        }
    }

    private fun submitSelection() {
        // Index i of a checked child becomes the enum value with that ordinal.
        val includedProjects = (0 until userProjectsView.childCount).mapNotNull { i ->
            if ((userProjectsView.getChildAt(i) as CheckBox).isChecked) UserProjectsType.values()[i] else null
        }

        if (includedProjects.isEmpty()) {
            showToast(R.string.please_select_at_least_one_option)
        } else if (mainProgress?.visibility != View.VISIBLE) {
            setProgressVisibility(View.VISIBLE)

            // OTHER_PROJECTS gets the field text appended after a space, the same form the restore
            // loop strips back off.
            val specificUse = includedProjects.map {
                it.storageKey + if (it == UserProjectsType.OTHER_PROJECTS && otherEditText.textString.isNotEmpty()) " ${otherEditText.textString}" else ""
            }

            // Each value is sent as its own pair under the same key.
            activity?.submitUserDetails(
                *specificUse.map { "dorderio_specific_use" to it }.toTypedArray(),
                onError = { _: ApiResponse<*>? ->
                    setProgressVisibility(View.GONE)
                    true
                }
            ) {
                // One analytics event is logged per submitted value before moving on.
                for (type in specificUse)
                    Analytics.logEvent("dorderio_specific_use", mapOf("value" to type))

                showDialog(DialogScreen.SETUP_FORMATS)
            }
        }
    }

}
