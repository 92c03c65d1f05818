package com.dorderio.app.fragments.tour

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.normalizedTitle

abstract class TourDialog : DialogScreenFragment(), AccountSetupDialog {

    /**
     * Subclasses may override this; SetupTemplatesUnlocked sets it to false.
     */
    override var dialogFlag = true

    override val themeResId: Int
        get() = 0

    /**
     * The same dialog settings are applied again in onCreateDialog.
     */
    override fun decorateDialog(d: Dialog) = d.applyDialogSettings()

    override fun onFragmentShown(f: ScreenFragment, backStack: Boolean) = showScreenFragment(f, backStack)

    override fun showDialog(ds: DialogScreen, backStack: Boolean) = showDialogScreen(ds, backStack)

    override fun hideSetupSteps() {
        clearStartupPref()
    }

    override fun getIsBackEnabled(): Boolean = shouldShowWelcome()

    /**
     * Defaults for dialogs without a place in the step sequence; BaseFragment overrides both from
     * the setup flow.
     */
    override val selectedIndex: Int
        get() = -1

    override val pageCount: Int
        get() = 4

    override fun onPreviousStep() {
        preloadIndustries()
    }

    override fun onNextStep() {
        setupIndicators()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        setupIndicators()
    }

    override fun getStepString(page: Int): String = themeToDefaultUiValue(page)

    override fun onClear() {
    }

    override fun onScreenLoaded(screen: Screen, backStack: Boolean) = showScreen(screen, backStack)

    override fun getAnalyticsName() = reason

    override val name: String
        get() = screen.name.normalizedTitle

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).applyDialogSettings()

    override fun onDismiss() = checkOnboarding()

    /**
     * The parent dismissal runs first, then the no-argument overload, which runs the onboarding
     * check.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }

    override fun onDialogConfigured(d: AlertDialog) = clearStartupPref()

    override fun getFragment(): DialogScreenFragment = this
}
