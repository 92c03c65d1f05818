/*
 * Plain-screen counterpart to the recycler setup screen, joining ScreenFragment with
 * AccountSetupScreenBase. Dismissal, bus events and exit go to the interface, and the screen
 * counts as subscribed only when both parents say so. It also exposes itself as the fragment and
 * its screen as paging state.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.BusEvent
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment

abstract class AccountSetupScreen : ScreenFragment(), AccountSetupScreenBase {

    private val lazyTitle by lazy { super<AccountSetupScreenBase>.reason }
    var loadEnabled = true

    override val fragment: ScreenFragment get() = this

    /** The setup step the screen stands for, which the setup activity reads to lay out its buttons. */
    override val pagingState: ScreenDescriptor? get() = screen

    override val isSubscribed: Boolean
        get() = super<ScreenFragment>.isSubscribed && super<AccountSetupScreenBase>.isSubscribed

    override fun onDismiss() {
        super<AccountSetupScreenBase>.onDismiss()
    }

    override fun onEventMainThread(event: BusEvent) {
        super<AccountSetupScreenBase>.onEventMainThread(event)
    }

    override fun onSetupComplete() {
        setSubmitVisible(false)
    }

    override fun onSetupExit() {
        super<AccountSetupScreenBase>.onSetupExit()
    }

    /**
     * Returns the value cached on first read, so the interface getter runs at most once per
     * instance.
     */
    override val reason: String get() = lazyTitle
}
