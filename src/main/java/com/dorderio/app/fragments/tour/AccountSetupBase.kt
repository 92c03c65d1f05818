package com.dorderio.app.fragments.tour

import androidx.appcompat.app.AppCompatDelegate
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.createJsonObject
import com.dorderio.app.utilities.getLanguages
import com.dorderio.app.utilities.isAccountFlowAllowed
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.isOnboardingPending
import com.dorderio.app.utilities.isSetupComplete
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.shouldSetup
import com.dorderio.app.utilities.startOnboarding
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.putString2
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.isActive
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toolbarActivity
import de.greenrobot.event.EventBus
import kotlinx.coroutines.launch
import org.json.JSONArray

interface AccountSetupBase {
    val fragment: Fragment?

    /**
     * The activity hosting the setup: the fragment's activity, or this object itself when the
     * host activity implements the setup.
     */
    val setupActivity: ToolbarActivity?
        get() = fragment?.toolbarActivity ?: this as? ToolbarActivity

    /**
     * A setup screen follows the flow of the activity hosting it; the host decides by the account
     * type, or by being started to create a workspace.
     */
    fun isBusinessFlow(): Boolean =
        (setupActivity as? AccountSetupBase)?.takeIf { it !== this }?.isBusinessFlow()
            ?: (isBusinessAccount() || setupActivity?.intent?.getBooleanExtra("argCreateWorkspaceFlow", false) == true)

    /** Whether the setup steps are shown to the user. */
    val showSetup: Boolean
        get() = true

    fun onSetupComplete() {}

    /** Called when the user leaves the setup before completing it; hosts react as they need. */
    fun onSetupExit() {}

    fun setSetupLoading(loading: Boolean) {
        setupActivity?.setProgressVisibility(if (loading) View.VISIBLE else View.GONE)
    }

    fun openFragment(screen: ScreenFragment, backwards: Boolean = false) {
        setupActivity?.run {
            setProgressVisibility(View.VISIBLE)

            // The reason is written into the target's arguments so the next screen carries the
            // same reason forward.
            screen.ensureArguments().putString("argReason", reason)

            // Forward moves slide right and are added to the back stack; backward moves slide left
            // and are not.
            replaceFragment(
                screen,
                R.id.container,
                if (backwards) Transition.LEFT else Transition.RIGHT,
                !backwards
            )
        }
    }

    /**
     * In the business flow the dialog is shown directly; otherwise it is posted on the event bus,
     * and only when the fragment is active unless it must survive to the next start.
     */
    fun showDialog(dialog: DialogScreen, showOnStartIfFailed: Boolean = false) {
        setSetupLoading(false)

        if (isBusinessFlow()) {
            setupActivity?.showDialogScreen(dialog)
        } else {
            if (showOnStartIfFailed)
                // Stored so the dialog can be shown on a later start if it cannot be shown now.
                prefs.putString2("prefsKeySetupDialogOnStart", dialog.name)

            if (showOnStartIfFailed || fragment?.isActive == true) {
                EventBus.getDefault().post(dialog)
            }
        }
    }

    fun openScreen(screen: Screen, backwards: Boolean = false) {
        openFragment(screen.create(), backwards)
    }

    /**
     * Falls back from fragment arguments to the activity intent, then to "Warm start" when neither
     * carries a reason.
     */
    val reason: String
        get() = fragment?.run { ensureArguments().getString("argReason") } ?: setupActivity?.intent?.getStringExtra("argReason")
        ?: "Warm start"

    /** The label of the night mode [index], as [themeToDefaultUiValue] names it. */
    fun labelFor(index: Int): String = themeToDefaultUiValue(index)

    fun themeToDefaultUiValue(theme: Int): String {
        return when (theme) {
            AppCompatDelegate.MODE_NIGHT_NO -> "light"
            AppCompatDelegate.MODE_NIGHT_YES -> "dark"
            else -> "system"
        }
    }

    fun shouldShowWelcome(): Boolean {
        if (!shouldSetup() || isSetupComplete())
            return false

        val i = setupActivity?.intent
        // argSkipWelcome defaults to argCreateWorkspaceFlow when absent; either way it counts only
        // if the account flow is allowed, while pending onboarding always shows welcome.
        return ((i?.getBooleanExtra("argSkipWelcome", i.getBooleanExtra("argCreateWorkspaceFlow", false)) == true &&
                isAccountFlowAllowed()) ||
                isOnboardingPending)
    }

    /** Starts onboarding when a language change is pending or business pages are unseen, else completes setup. */
    fun onDismiss() {
        // The new-user flag is cleared before any early return, unless setup was explicitly
        // skipped.
        if (!getDefault().getBoolean("prefsKeySkipSetup"))
            prefs.putBoolean2("prefsKeyNew", false)

        if (!shouldShowWelcome())
            return

        // A null fragment passes this check; only an inactive one stops here.
        if (fragment?.isActive == false)
            return

        val isBusinessFlow = isBusinessFlow()

        // In the business flow the seen pages start from the stored languages, so the onboarding
        // page is added to that set.
        val seenPages = if (isBusinessFlow) {
            getLanguages().toMutableSet()
        } else
            mutableSetOf<String>()

        // A pending language code forces onboarding in either flow; the business flow also needs
        // it until "business_onboarding" has been seen.
        if (prefs.getString("prefsKeyPendingLanguageCode").isNotEmpty() || (isBusinessFlow && "business_onboarding" !in seenPages)) {
            setupActivity?.run {
                startOnboarding(
                    extras = createJsonObject().apply {
                        if (isBusinessFlow) {
                            // Marked as seen before sending so the extras already list it.
                            seenPages += "business_onboarding"
                            put("seen_pages", JSONArray().apply {
                                seenPages.forEach { put(it) }
                            })
                        }
                    },
                    successHandler = { _ ->
                        onSetupComplete()
                        true
                    }
                )
            }
        } else {
            onSetupComplete()
        }
    }

    fun preloadIndustries() {
        // Only fetched when nothing is cached; the result is not awaited here.
        if (Cache.industries == null) {
            Dorderio.appScope.launch(mainDispatcher) {
                Dorderio.repository.getRootIndustryOptions("en")
            }
        }
    }

}
