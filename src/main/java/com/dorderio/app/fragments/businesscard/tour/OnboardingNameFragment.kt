/*
 * Collects the user's first and last name during card onboarding through the shared
 * activity-scoped CardLoginViewModel. The first name is required. The next button is enabled from
 * the field contents, and its click rejects an empty stored first name before calling next().
 * Edits are trimmed and pushed to the view model as they happen. Leaving the page saves the state,
 * and entering it focuses the first name field with the keyboard.
 */
package com.dorderio.app.fragments.businesscard.tour

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.activityViewModels
import com.dorderio.app.Screen
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.showSoftKeyboard
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putValue
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.clearError
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.lazyView
import com.dorderio.core.util.setErrorFromResource
import com.google.android.material.textfield.TextInputLayout

@StabilityInferred(parameters = 0)
class OnboardingNameFragment : ScreenFragment() {
    override val screen = Screen.CARD_ONBOARDING_NAME
    override val pagingState: ScreenDescriptor get() = screen

    override val layoutRes = R.layout.fragment_card_onboarding_name

    private val firstNameField by lazyView<EditText>(R.id.etFirstName)
    private val nameLayout by lazyView<TextInputLayout>(R.id.tilName)
    private val lastNameField by lazyView<EditText>(R.id.etLastName)
    private val nextButton by lazyView<View>(R.id.bNext)

    private val viewModel: CardLoginViewModel by activityViewModels()

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible)
            // The delayed callback may run after the view is gone, so hasActiveView is checked
            // before the keyboard is shown.
            runDelayed(100L) { if (hasActiveView) activity?.showSoftKeyboard(firstNameField) }
        else
            viewModel.saveState()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // The field has not been filled yet at this point, so in practice the saved first name
        // decides: a stored name enables next at once, and an empty one leaves it disabled.
        nextButton.isEnabled = firstNameField.text.isNotEmpty() || viewModel.stateFlow.value.firstName.isNotEmpty()
        // The hint is built from a format string with the first-name label as its argument,
        // marking the field as required.
        nameLayout.hint = getStringWithArgs(R.string.s_required_in_brackets, getStringRes(R.string.first_name))
        firstNameField.setText(viewModel.stateFlow.value.firstName)
        lastNameField.setText(viewModel.stateFlow.value.lastName)

        firstNameField.addOnTextChangedListener {
            text, _, _, _ ->

            firstNameField.clearError()

            // The button follows the raw text, while the view model receives the trimmed text.
            // Typing only spaces therefore enables next but stores an empty first name, which the
            // click check below then rejects.
            nextButton.isEnabled = text.isNotEmpty()

            viewModel.setFirstName(text.toString().trim())
        }

        lastNameField.addOnTextChangedListener {
            text, _, _, _ ->

            viewModel.setLastName(text.toString().trim())
        }

        nextButton.setOnClickListener {
            val firstName = viewModel.stateFlow.value.firstName

            if (firstName.isEmpty()) {
                firstNameField.setErrorFromResource(R.string.please_enter_a_first_name)
                return@setOnClickListener
            }

            if (viewModel.isWaitingForReturn && !isPremium())
                // The first name is also written to preferences under "first_name", but only when
                // isWaitingForReturn is set and the user is not premium.
                prefs().putValue("first_name", firstName)

            viewModel.next()
        }
    }
}
