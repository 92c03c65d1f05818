/*
 * Shows a sheet dialog with two buttons. Ignore schedules the "cmdCheckProof" task and then closes
 * the dialog; Fix only closes it. The buttons are found lazily in the layout and wired up in
 * onCreateView.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import com.dorderio.app.scheduleTask
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView

class SkipPrintReview : DialogScreenFragment() {
    override val layoutId: Int
        get() = R.layout.dialog_skip_print_review
    override val type = DialogScreenFragment.Type.SHEET
    override val name = "Skip Print Review"

    /**
     * These views are looked up on first use, which happens in onCreateView.
     */
    private val ignoreButton by FragmentLazyView<View>(this, R.id.bIgnore)
    private val fixButton by FragmentLazyView<View>(this, R.id.bFix)

    private fun onIgnoreClick(v: View) {
        "cmdCheckProof".scheduleTask()
        dismiss()
    }

    private fun onFixClick(v: View) {
        dismiss()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        ignoreButton.setOnClickListener(::onIgnoreClick)
        fixButton.setOnClickListener(::onFixClick)
    }
}
