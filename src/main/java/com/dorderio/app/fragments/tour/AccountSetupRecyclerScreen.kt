/*
 * Adapts a recycler list screen to the account setup flow. Where both parents define a member,
 * dismissal, bus events and exit go to AccountSetupScreenBase, and subscription needs both parents
 * to agree. The setup title is read from the interface once and then cached.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.BusEvent
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerScreenFragment

abstract class AccountSetupRecyclerScreen<T> : RecyclerScreenFragment<T>(), AccountSetupScreenBase {

    /**
     * This is evaluated on first access and reused, so later changes to the interface's value are
     * never seen.
     */
    private val lazyTitle by lazy { super<AccountSetupScreenBase>.reason }
    var loadEnabled = true

    override val toolbarActivity: ToolbarActivity? get() = setupActivity

    override val hostActivity: ToolbarActivity? get() = setupActivity

    // Both the recycler and the setup screen have to agree
    override val isSubscribed: Boolean
        get() = super<RecyclerScreenFragment>.isSubscribed && super<AccountSetupScreenBase>.isSubscribed

    override fun onDismiss() {
        super<AccountSetupScreenBase>.onDismiss()
    }

    override fun onEventMainThread(event: BusEvent) {
        super<AccountSetupScreenBase>.onEventMainThread(event)
    }

    override fun onSetupComplete() {
        // Completing setup hides the submit control here and does nothing else.
        setSubmitVisible(false)
    }

    override fun onSetupExit() {
        super<AccountSetupScreenBase>.onSetupExit()
    }

    override val reason: String get() = lazyTitle
}
