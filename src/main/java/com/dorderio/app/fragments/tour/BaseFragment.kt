/*
 * A base class for setup dialogs whose place comes from the screen's index in
 * SupportContact.setupFlow(). Next moves to the following entry in that list, and Back shows the
 * previous one. The layout is looked up by name from the screen.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.SupportContact
import com.dorderio.core.base.getResourceId
import com.dorderio.businesscards.R
import com.dorderio.core.util.snakeCaseName

abstract class BaseFragment : TourDialog() {

    override val selectedIndex: Int
        get() = SupportContact.setupFlow().indexOf(screen)

    override val pageCount: Int
        get() = SupportContact.setupFlow().size + 1

    override val layoutId: Int
        @SuppressLint("ResourceType")
        get() = getResourceId("dialog_${screen.snakeCaseName}", "layout")

    open fun next(page: Int = selectedIndex, flow: List<DialogScreen> = SupportContact.setupFlow()) {
        // With a three-entry flow, pages 0 and 1 go to entries 1 and 2, and page 2 goes to
        // SETUP_APP_THEME.
        val next = if (page < flow.lastIndex) flow[page + 1] else DialogScreen.SETUP_APP_THEME

        showDialog(next)
    }

    /** Moves on to the step after this one. */
    fun goToNextStep() = next()

    override fun setupDialogBuilder(db: AlertDialog.Builder) {
        // The index and list are read once, here, so both buttons act on this snapshot of the
        // flow.
        val page = selectedIndex
        val steps = SupportContact.setupFlow()

        db.setPositiveButton(R.string.next) { _, _ ->
            next(page, steps)
        }

        if (page > 0) {
            db.setNegativeButton(R.string.back) { _, _ ->
                showDialog(steps[page - 1])
            }
        }
    }
}
