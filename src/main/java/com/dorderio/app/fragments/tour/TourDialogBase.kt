/*
 * Base for tour dialogs shown as a four-page pager. Both laying out the dialog and exiting setup
 * clear the startup preference. The page indicators are rebuilt when the view is created and again
 * on each onNextStep call. The dialog name is the subclass's screen name in title form.
 */
package com.dorderio.app.fragments.tour

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.PagerDialogFragment
import com.dorderio.core.util.normalizedTitle

abstract class TourDialogBase : PagerDialogFragment(), AccountSetupDialog {

    override fun applyDialogLayout(dialog: Dialog) {
        clearStartupPref()
    }

    override fun onSetupExit() {
        clearStartupPref()
    }

    override val pageCount get() = 4

    override val lastPageIndex get() = -1

    open val backgroundStyle: Int get() = 0

    open fun onContentReady() {}

    abstract override val screen: DialogScreen

    override val name get() = screen.name.normalizedTitle

    override fun decorateDialog(dialog: Dialog) = super.decorateDialog(dialog)

    fun onNextStep() {
        setupIndicators()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        setupIndicators()
    }

    override var showSetup = true

    override fun onCreateDialog(savedInstanceState: Bundle?) = decorateDialog(super.onCreateDialog(savedInstanceState))

    override fun onDismiss(dialog: DialogInterface) {
        // The pager's own dismiss handling runs first, then the setup dialog's onDismiss.
        super<PagerDialogFragment>.onDismiss(dialog)
        onDismiss()
    }

}
