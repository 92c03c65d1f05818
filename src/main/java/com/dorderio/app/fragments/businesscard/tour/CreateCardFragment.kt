package com.dorderio.app.fragments.businesscard.tour

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.utilities.showSupport
import com.dorderio.app.viewmodel.businesscard.CardCreationResult
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.colorToHexWithAlphaLast
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.launchFlowOnStarted
import com.dorderio.core.util.showToastFromFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Last card onboarding page, or the only one when the activity just shows loading: it shows
 * progress while the card is created from what the earlier pages collected, then finishes the
 * onboarding with a refresh of the cards. A failed creation is reported and goes back a page.
 */
class CreateCardFragment : ScreenFragment() {
    override val screen = Screen.CREATE_CARD
    override val pagingState: ScreenDescriptor get() = screen

    override val layoutRes = R.layout.fragment_card_onboarding_create

    private val cardLoginViewModel: CardLoginViewModel by activityViewModels()
    private val digitalCardViewModel: DigitalCardViewModel by activityViewModels()

    /** Set from the start of a creation until the view model reports its progress over. */
    private var isCreating = false

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible) createCard()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        launchFlowOnStarted {
            digitalCardViewModel.events.collect { event ->
                if (event is CardCreationResult.ProgressState && !event.isVisible)
                    isCreating = false
                // Only the page on screen reacts; the activity moves away from it on an upload error.
                if (!isUserVisible) return@collect
                when (event) {
                    CardCreationResult.SuccessState -> {
                        cardLoginViewModel.finish(true)
                    }
                    is CardCreationResult.ErrorState -> {
                        if (event.message.contains(getStringRes(R.string.support_at_app_com)))
                            activity?.let { showSupport(it, event.error) }
                        else
                            showToastFromFragment(event.message)

                        (activity as? TourActivity)?.previous()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun createCard() {
        if (isCreating) return

        // A card already created in this onboarding is not created again.
        if (cardLoginViewModel.isFormValid) {
            cardLoginViewModel.finish(true)
            return
        }

        val context = activity?.applicationContext ?: return
        isCreating = true
        lifecycleScope.launch {
            // The loading-only flow shows this page at once, so the answers are awaited until
            // prefill has restored them.
            cardLoginViewModel.stateFlow.first { it.ready }
            digitalCardViewModel.createCard(context, accentColor(context).colorToHexWithAlphaLast, cardLoginViewModel)
        }
    }
}
