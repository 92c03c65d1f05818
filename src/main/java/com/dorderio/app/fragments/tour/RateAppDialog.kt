/*
 * Shows a rating dialog with five rating buttons or, when the layout lacks them, yes and no dialog
 * buttons, and sends every choice through submitRating. That method logs the choice, saves a
 * do-not-show flag, calls onRatingSubmitted and dismisses. It then sends a liked answer to the
 * store rating and opens a suggestion list for ratings below 4, including the rating-0 "no"
 * answer. Any other rating gets a thank-you toast. A picked suggestion goes to onSuggestionClick,
 * which reads addScreenshot set in onCreate.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.MapHelper
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.onRatingSubmitted
import com.dorderio.app.utilities.openStoreRating
import com.dorderio.app.utilities.openSupport
import com.dorderio.app.utilities.test.rateApp
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.isLayoutRtl
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.putInt2
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createListAlert
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastRes
import java.util.Calendar

class RateAppDialog : DialogScreenFragment() {

    override val name = "Rate App"

    /**
     * Read from "argAddScreenshot" in onCreate and false when there are no arguments; it decides
     * whether support requests started from the suggestion list attach a screenshot.
     */
    private var addScreenshot = false

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        val tvTitle = view?.findViewById<View>(R.id.tvTitle) as? TextView
        val bClose = requireView().findViewById<View>(R.id.bClose)
        val b1 = view?.findViewById<View>(R.id.b1)
        val b2 = view?.findViewById<View>(R.id.b2)
        val b3 = view?.findViewById<View>(R.id.b3)
        val b4 = view?.findViewById<View>(R.id.b4)
        val b5 = view?.findViewById<View>(R.id.b5)

        rateApp.button.close.set(bClose)
        rateApp.button.rate1.set(b1)
        rateApp.button.rate2.set(b2)
        rateApp.button.rate3.set(b3)
        rateApp.button.rate4.set(b4)
        rateApp.button.rate5.set(b5)

        // b1 marks the star layout, so only that layout gets the title with the app name.
        if (b1 != null)
            tvTitle?.text = getStringWithArgs(R.string.do_you_like_s_q, SupportContact.appName())

        bClose.setOnClickListener { dismiss() }

        b1?.setOnClickListener { submitRating(1) }

        b2?.setOnClickListener { submitRating(2) }

        b3?.setOnClickListener { submitRating(3) }

        b4?.setOnClickListener { submitRating(4) }

        b5?.setOnClickListener { submitRating(5) }

        // Only right-to-left star layouts make the minus and plus labels visible.
        if (b1 != null && isLayoutRtl) {
            view?.findViewById<View>(R.id.tvMinus)?.setVisibility(View.VISIBLE)
            view?.findViewById<View>(R.id.tvPlus)?.setVisibility(View.VISIBLE)
        }
    }

    override val layoutRes: Int get() = R.layout.dialog_rate_app

    override fun setupDialogBuilder(db: AlertDialog.Builder) {
        // Layouts without star buttons fall back to yes / no dialog buttons
        if (view?.findViewById<View>(R.id.b1) == null) {
            // Both pass rating 0, so the explicit like picks the branch: yes leads to the store
            // rating, and no leads to the suggestion list.
            db.setPositiveButton(R.string.yes) { _, _ -> submitRating(0, like = true) }
            db.setNeutralButton(R.string.no) { _, _ -> submitRating(0, like = false) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addScreenshot = arguments?.getBoolean("argAddScreenshot") == true
    }

    override fun onResume() {
        super.onResume()

        // Saves the day of year on every resume; the value runs 1 to 366 and holds no year.
        userPrefs().putInt2("prefsKeySeenRatingDate", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
    }

    companion object {

        private fun onSuggestionClick(suggestions: List<Int>, activity: FragmentActivity, feedbackDialog: AlertBuilder<out AlertDialog>, rateDialog: RateAppDialog, which: Int) {
            // which is the tapped row, and it matches the suggestions order because the list
            // labels are built by mapping suggestions.
            val s = suggestions[which]
            val suggestion = activity.resources.getResourceEntryName(s)
            Analytics.logEvent("users_want_us_to", MapHelper.createMap("action", suggestion))

            when (s) {
                // Crash reports always pass the screenshot flag unchanged. Other complaints attach
                // a screenshot only for the first row (0) or the last row (4). For example, "add
                // more content" at index 2 never attaches one. "Make it faster" only shows the
                // prepared message alert.
                R.string.fix_crashes_or_errors ->
                    activity.openSupport(Support.LIVE_BUG, rateDialog.addScreenshot, onResult = { it.put("reason", suggestion) })
                R.string.make_it_faster ->
                    feedbackDialog.showAlert()
                else ->
                    activity.openSupport(Support.UNHAPPY, rateDialog.addScreenshot && (which == 0 || which == suggestions.lastIndex), onResult = { it.put("reason", suggestion) })
            }
        }
    }

    /**
     * like defaults to rating >= 5, so only five stars count as liked. A 4-star rating gives like
     * false but is not below 4, so it only shows a thank-you toast.
     */
    private fun submitRating(rating: Int = 0, like: Boolean = rating >= 5) {
        // Returns before anything is logged or saved when the fragment has no activity.
        val a = activity ?: return

        if (rating > 0)
            Analytics.logEvent("rating", mapOf("app" to "dorderioBizc", "stars" to rating.toString()))
        else
            Analytics.logEvent(if (like) "Love app" else "Hate app", MapHelper.createMap("app", "dorderioBizc"))

        // Set for every outcome, before any follow-up screen.
        userPrefs().putBoolean2("prefsKeyDoNotShowRating", true)
        onRatingSubmitted()
        dismiss()

        // The follow-up screens are shown on the activity held in a.
        if (like) {
            a.showToastRes(R.string.great_let_other_people_know_of_your_opinion)

            a.openStoreRating()
        } else if (rating < 4) {
            val suggestions = listOf(
                    R.string.make_it_easier_to_use,
                    R.string.make_it_faster,
                    R.string.add_more_content,
                    R.string.fix_crashes_or_errors,
                    R.string.other
            )

            // Built in advance but shown only when "make it faster" is picked.
            val feedbackDialog = a.createMessageAlert(
                    getStringWithArgs(R.string.s_depends_on_your_internet_connection_and_device_speed_etc, SupportContact.appName()),
                    getStringRes(R.string.thank_you_for_giving_us_feedback)
            ) {
                setPositiveButton { }
            }

            val dialog = a.createListAlert(getStringRes(R.string.oh_no_how_can_we_make_the_app_better_q), suggestions.map { getStringRes(it) }) { which ->
                onSuggestionClick(suggestions, a, feedbackDialog, this@RateAppDialog, which)
            }.showAlert()
            // Passes the shown alert's list view to rateApp.suggestionList, or null when showAlert
            // returns null.
            rateApp.suggestionList.set(dialog?.findViewById<View>(androidx.appcompat.R.id.select_dialog_listview))
        } else {
            a.showToastRes(R.string.thank_you_for_giving_us_feedback)
        }
    }
}
