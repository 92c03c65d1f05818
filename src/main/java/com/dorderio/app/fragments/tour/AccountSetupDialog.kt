package com.dorderio.app.fragments.tour

import android.app.Dialog
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getString
import com.dorderio.core.base.remove
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.normalizedTitle

/**
 * Shared behaviour for account setup dialogs: progress dots, close button, landscape layout and
 * the startup pref.
 */
interface AccountSetupDialog : AccountSetupBase {

    override val fragment: Fragment

    val screen: DialogScreen

    fun dismiss()

    /**
     * Prevents closing the dialog by touching outside of it when a step is selected.
     */
    fun decorateDialog(d: Dialog): Dialog {
        // Only a screen with a selected step is protected from being dismissed by an outside
        // touch.
        if (selectedIndex > -1)
            d.setCanceledOnTouchOutside(false)

        return d
    }

    override fun showDialog(dialog: DialogScreen, showOnStartIfFailed: Boolean) {
        // Opening another dialog from here always dismisses this one afterwards, so two setup
        // dialogs never stack.
        super.showDialog(dialog, showOnStartIfFailed)
        dismiss()
    }

    fun onAttachSetup() = Unit

    /**
     * The name of the associated [DialogScreen] to track.
     */
    val name: String get() = screen.name.normalizedTitle()

    /**
     * The number of dots expected to display indicating progress.
     */
    val pageCount: Int get() = 4

    /**
     * This is relevant only for open ended prompts where something may or may not be selected,
     * however a screen with an index of 0 will set "isSelected" to true on the index 0 dot.
     */
    val selectedIndex: Int get() = -1

    /**
     * Works if the view hierarchy has a "llIndicator" containing children to represent as many
     * steps as [pageCount].
     */
    fun setupIndicators() {
        // In landscape the title image gives up one unit of layout weight, leaving more room for
        // the rest of the row.
        if (fragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            (fragment.view?.findViewById<View?>(R.id.ivTitleImage)?.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.weight -= 1f
            }

        fragment.view?.findViewById<View?>(R.id.bClose)?.setOnClickListener { dismiss() }

        val llIndicator = fragment.view?.findViewById<ViewGroup?>(R.id.llIndicator)

        llIndicator?.run {
            // Extra children are dropped from the end until at most pageCount dots remain; fewer
            // children are left as they are.
            while (pageCount < childCount)
                removeViewAt(childCount - 1)

            // Relies on selectedIndex being below the remaining child count, otherwise getChildAt
            // returns null and this throws.
            if (selectedIndex > -1)
                getChildAt(selectedIndex).isSelected = true
        }
    }

    /**
     * Stop this screen from automatically opening on startup.
     */
    fun clearStartupPref() {
        // The pref is only removed while the view is active, the activity is running and the pref
        // still names this screen, so another screen's pending startup is kept.
        if (fragment.hasActiveView() && setupActivity?.running == true &&
                userPrefs.getString("prefsKeySetupDialogOnStart") == screen.name
        ) {
            userPrefs.remove("prefsKeySetupDialogOnStart")
        }
    }
}
