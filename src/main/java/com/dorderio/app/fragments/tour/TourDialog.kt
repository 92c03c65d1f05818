/*
 * A base dialog for tour screens, joining DialogScreenFragment with AccountSetupDialog. It builds
 * its dialog through decorateDialog, takes its name from the screen and sets up indicators once
 * the view exists. The framework's dismiss callback runs the fragment's own dismissal before
 * AccountSetupDialog's no-argument onDismiss. hideContent and resetState switch the progress and
 * the dialog buttons together.
 */
package com.dorderio.app.fragments.tour

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.normalizedTitle

abstract class TourDialog : DialogScreenFragment(), AccountSetupDialog {

    open var dialogFlag = true

    open val themeResId: Int
        get() = 0

    abstract override val screen: DialogScreen

    override fun decorateDialog(d: Dialog) = super.decorateDialog(d)

    override fun onSetupExit() {
        clearStartupPref()
    }

    fun isBackEnabled(): Boolean = shouldShowWelcome()

    override val selectedIndex: Int
        get() = -1

    override val pageCount: Int
        get() = 4

    fun onPreviousStep() {
        preloadIndustries()
    }

    fun onNextStep() {
        setupIndicators()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        setupIndicators()
    }

    override fun labelFor(index: Int): String = themeToDefaultUiValue(index)

    val analyticsName get() = reason

    override val name: String
        get() = screen.name.normalizedTitle

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        decorateDialog(super.onCreateDialog(savedInstanceState))

    /**
     * The explicit super qualifier picks AccountSetupDialog's version of the no-argument
     * onDismiss.
     */
    override fun onDismiss() = super<AccountSetupDialog>.onDismiss()

    override fun onDismiss(dialog: DialogInterface) {
        // The fragment's dismissal runs first, then the AccountSetupDialog hook.
        super<DialogScreenFragment>.onDismiss(dialog)
        onDismiss()
    }

    override fun onDialogCreated(d: AlertDialog) = clearStartupPref()

    override val fragment: DialogScreenFragment get() = this

    /**
     * While a request runs ([progressVisibility] VISIBLE) the progress shows and the dialog's
     * buttons are disabled; GONE shows the dialog ready for input again.
     */
    fun hideContent(progressVisibility: Int) {
        setMainProgressVisibility(progressVisibility)
        val enabled = progressVisibility != View.VISIBLE
        (dialog as? AlertDialog)?.run {
            getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enabled
            getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = enabled
        }
    }

    /** The state the dialog opens in: no progress, buttons enabled. */
    fun resetState() = hideContent(View.GONE)
}
