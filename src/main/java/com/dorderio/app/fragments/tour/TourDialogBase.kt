package com.dorderio.app.fragments.tour

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.PagerDialogFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.normalizedTitle

/**
 * This is a four-page tour dialog whose startup preference is cleared both when its layout is
 * applied and when setup closes.
 */
abstract class TourDialogBase : PagerDialogFragment(), AccountSetupDialog {

    override fun applyDialogLayout(dialog: Dialog) {
        clearStartupPref()
    }

    override fun onSetupClosed() {
        clearStartupPref()
    }

    override fun getPageCount() = 4

    /**
     * -1 is passed as the start page rather than a real page index.
     */
    override fun getStartPage() = -1

    override val backgroundStyle: Int get() = 0

    override fun onContentReady() {}

    override fun getName() = dialogScreen.name.normalizedTitle

    /**
     * Dialog settings are applied both here and in onCreateDialog, so either path configures the
     * dialog.
     */
    override fun decorateDialog(dialog: Dialog) = dialog.apply {
        applyDialogSettings(dialog)
    }

    /**
     * The page indicators are rebuilt after each step and after view creation so they track the
     * current page.
     */
    override fun onNextStep() {
        setupIndicators()
    }

    override fun onViewCreatedWithBundle(savedInstanceState: Bundle?) {
        super.onViewCreatedWithBundle(savedInstanceState)
        setupIndicators()
    }

    override var showSetup = true

    override fun onCreateDialog(savedInstanceState: Bundle?) = super.onCreateDialog(savedInstanceState).apply {
        applyDialogSettings(this)
    }

    /**
     * The framework dismissal is forwarded to the setup dialog's own no-argument onDismiss.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }

    override val fragment: DialogScreenFragment get() = this

    override fun openScreenFragment(screenFragment: ScreenFragment, replace: Boolean) {
        showScreenFragment(screenFragment, replace)
    }

    override fun openDialog(dialogScreen: DialogScreen, replace: Boolean) {
        showDialogScreen(dialogScreen, replace)
    }

    override fun openScreen(screen: Screen, replace: Boolean) {
        showScreen(screen, replace)
    }
}
