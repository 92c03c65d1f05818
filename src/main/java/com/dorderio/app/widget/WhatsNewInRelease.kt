/*
 * Bottom sheet announcing a release feature. On first creation it embeds the business card intro
 * screen with the digital card flag and logs an analytics event. "Try now" logs the chosen card
 * color, then opens account setup in the digital card flow with that color, and "close" just
 * dismisses. A color picked inside the embedded screen arrives as a bus event and overrides the
 * fallback of AppHooks.selectedId, then the fragment's accent color.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.findBottomSheetBehavior
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.withArgument
import java.util.concurrent.CancellationException

class WhatsNewInRelease : DialogScreenFragment() {
    private var selectedColor: Int? = null

    override val layoutId = R.layout.dialog_whats_new_in_release

    override val name = "Whats New In Release"

    override val type get() = DialogScreenFragment.Type.SHEET

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Skipping the collapsed state makes a downward drag go straight from expanded to hidden.
        view?.findBottomSheetBehavior()?.skipCollapsed = true

        // The child is added only on a fresh start; after recreation, the child fragment manager
        // restores the existing child.
        if (savedInstanceState == null) {
            val failure = try {
                childFragmentManager.beginTransaction()
                    .add(R.id.childContainer, Screen.BUSINESS_CARD_INTRO.create().also {
                        it.withArgument("argDigitalCardFlow" to true)
                    })
                    .commit()
                null
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logThrowable(6, t)
                t
            }
            // If the child cannot be added, the sheet closes instead of showing an empty
            // container.
            if (failure != null) dismiss()
        }

        requireView().findViewById<View>(R.id.bClose).setOnClickListener { dismiss() }

        requireView().findViewById<View>(R.id.bTryNow).setOnClickListener {
            Analytics.logEvent(
                "card_color", mapOf(
                    "value" to (selectedColor?.let { it.colorToHexOpaque() }
                        ?: ("default_" + (AppHooks.selectedId ?: accentColorOfFragment))),
                    "reason" to "Digital card from whats new"
                ))

            // Same precedence as the logged value: selected color, then selectedId, then the
            // accent color.
            val color = selectedColor ?: AppHooks.selectedId ?: accentColorOfFragment
            activity?.let {
                createIntent(
                    it, AccountSetupActivity::class.java,
                    "argDigitalCardFlow" to true,
                    "argReason" to "Digital card from whats new",
                    "argSelectedColor" to color
                )
            }?.let { startActivity(it) }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The guard keeps the event from being logged again when the fragment is recreated.
        if(savedInstanceState == null) {
            Analytics.logEvent(
                "Create digital card",
                mapOf(
                    "from" to "whats_new"
                )
            )
        }
    }

    /**
     * Handles bus events; only cmdColorSelected is used, and its count field carries the color.
     */
    fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdColorSelected") selectedColor = event.count
    }
}
