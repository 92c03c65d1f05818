/*
 * Shows a dialog where the user rates their experience with a project on a seek bar. Releasing the
 * thumb submits the rating as progress plus one. A submission logs analytics and marks the project
 * as rated in user prefs. Ratings below 5 ask for feedback and lead to support. Ratings of 9 or
 * more send the user to the store rating, but only the first time. Anything else shows a thank-you
 * toast.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.onPositiveRating
import com.dorderio.app.utilities.openStoreRating
import com.dorderio.app.utilities.sendFileToSupport
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean2
import com.dorderio.core.base.localizeInt
import com.dorderio.core.base.putBoolean
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.createAlertFromRes
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.stringIdExtra
import com.dorderio.core.util.toolbarActivity

class RateExperienceFragment : DialogScreenFragment(), SeekBar.OnSeekBarChangeListener {
    override val name: String = "Rate Experience"

    private val closeButton by FragmentLazyView<View>(this, R.id.bClose)
    val ratingBar by FragmentLazyView<SeekBar>(this, R.id.sbRating)
    val ratingValue by FragmentLazyView<TextView?>(this, R.id.tvRating, optional = true)

    override val layoutId get() = R.layout.dialog_rate_experience

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        closeButton.setOnClickListener { dismiss() }
        ratingBar.setOnSeekBarChangeListener(this)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // The seek bar is zero-based, so the label shows progress plus one: progress 0 reads as 1,
        // in localized digits.
        ratingValue?.text = localizeInt(progress + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    /**
     * Only a touch release submits; progress changes made in code update the label but never
     * submit.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        onRatingSubmitted(seekBar.progress + 1)
    }

    /**
     * The positive button's listener is replaced after the alert is shown, which stops AlertDialog
     * from dismissing it on tap. The alert closes only when sendFileToSupport calls back. Any
     * dismissal of the alert also dismisses this fragment. If showAlert returns null, nothing else
     * happens.
     */
    fun showContactSupportDialog(rating: Int) {
        alertCompat(R.string.can_one_of_our_developers_check_your_file_to_investigate_this_further_q) {
            positiveButton(R.string.send_pdf) { }
            setCancelButton { }
        }.showAlert(feedback.button.contact.key)?.apply {
            getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                toolbarActivity?.sendFileToSupport(
                    "${stringIdExtra()} rated $rating",
                    "bad PDF"
                ) {
                    dismissSafely(this@apply)
                }
            }

            setOnDismissListener { this@RateExperienceFragment.dismiss() }
        }
    }

    fun onRatingSubmitted(rating: Int) {
        Analytics.logEvent("experience_rating", mapOf(
            "item" to "pdf",
            "app" to "exampleBizc",
            "rating" to "$rating"
        ))

        // The key includes the project id, so each project is recorded as rated on its own.
        putBoolean(userPrefs(), "prefsKeyProjectWasRated_${stringIdExtra()}", true)

        // For example, a rating of 4 opens the feedback alert, a rating of 5 to 8 shows the
        // thank-you toast, and a rating of 9 or 10 opens the store rating unless that was already
        // done.
        if (rating < 5) {
            // This is cleared only when Send feedback is tapped, so the alert's dismiss listener
            // skips the contact dialog in that case. Skipping or any other dismissal still leads
            // to it.
            var askForFeedback = true

            createAlertFromRes(
                R.string.please_explain_what_we_can_do_to_improve_your_experience,
                R.string.thank_you_for_giving_us_feedback
            ) {

                fun onSendFeedbackClicked(di: DialogInterface) {
                    askForFeedback = false
                    // The activity is read into a local before dismiss(), so the support call does
                    // not depend on reading it after the fragment starts closing.
                    val a = activity

                    dismiss()

                    if (a != null) {
                        a.contactSupport(Support.UNHAPPY, true) {
                            it.put("reason", "bad_pdf")
                                .put("project_id", stringIdExtra())
                                .put("rating", rating)
                        }
                    } else {
                        // Without an activity, the flow falls back to asking permission to send
                        // the file.
                        showContactSupportDialog(rating)
                    }
                }

                fun ignoreDialogDismiss(di: DialogInterface) {
                    // Nop
                }

                positiveButton(R.string.send_feedback, ::onSendFeedbackClicked)
                negativeButton(R.string.skip, ::ignoreDialogDismiss)
            }.showAlert(feedback.button.contact.key)?.apply {
                setOnDismissListener { di ->
                    if (askForFeedback)
                        showContactSupportDialog(rating)
                }
            } ?: showContactSupportDialog(rating)
        } else if (rating >= 9 && !getBoolean2(userPrefs(), "prefsKeyDoNotShowRating")) {
            // Setting this flag makes the store prompt one-time, so any later rating of 9 or more
            // lands in the plain thank-you branch.
            putBoolean(userPrefs(), "prefsKeyDoNotShowRating", true)
            onPositiveRating()
            activity.showToastRes(R.string.great_let_other_people_know_of_your_opinion)
            activity?.openStoreRating()
            dismiss()
        } else {
            activity.showToastRes(R.string.thank_you_for_giving_us_feedback)
            dismiss()
        }
    }
}
