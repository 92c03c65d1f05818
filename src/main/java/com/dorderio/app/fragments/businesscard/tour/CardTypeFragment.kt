package com.dorderio.app.fragments.businesscard.tour

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.fragment.app.activityViewModels
import com.dorderio.app.Screen
import com.dorderio.app.model.CardType
import com.dorderio.app.viewmodel.businesscard.CardLoginFlow
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.util.lazyView
import dagger.hilt.android.AndroidEntryPoint

/**
 * First card onboarding page when returning to onboarding: the user picks a digital or a print
 * card. Next starts the onboarding flow with that type; only a digital card goes on to the
 * following pages.
 */
@AndroidEntryPoint
class CardTypeFragment : HiltCardTypeBaseFragment() {
    override val screen = Screen.CARD_TYPE_SETUP

    override val layoutRes = R.layout.fragment_card_type

    private val viewModel: CardLoginViewModel by activityViewModels()

    private val digitalOption by lazyView<RadioButton>(R.id.rbDigital)
    private val printOption by lazyView<RadioButton>(R.id.rbPrint)
    private val nextButton by lazyView<View>(R.id.bNext)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // The saved type is shown before the listeners are attached, so restoring it does not
        // write it back.
        val type = viewModel.stateFlow.value.cardType
        digitalOption.isChecked = type == CardType.DIGITAL
        printOption.isChecked = type == CardType.PRINT

        digitalOption.setOnCheckedChangeListener { _, checked -> if (checked) viewModel.setCardType(CardType.DIGITAL) }
        printOption.setOnCheckedChangeListener { _, checked -> if (checked) viewModel.setCardType(CardType.PRINT) }

        nextButton.setOnClickListener { viewModel.start(CardLoginFlow.ONBOARDING) }
    }
}
