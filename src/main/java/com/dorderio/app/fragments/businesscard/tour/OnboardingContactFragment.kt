/*
 * Collects the company email and phone number during card onboarding, using the activity-scoped
 * CardLoginViewModel that the other onboarding pages also use. The fields are filled from its
 * state, and every edit is trimmed and written back. The next button checks the stored email
 * before calling next(). Hiding the page saves the view model state, and showing it raises the
 * keyboard on the email field.
 */
package com.dorderio.app.fragments.businesscard.tour

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.activityViewModels
import com.dorderio.app.Screen
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.showSoftKeyboard
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putValue
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.clearError
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.lazyView
import com.dorderio.core.util.setErrorFromResource

@StabilityInferred(parameters = 0)
class OnboardingContactFragment : ScreenFragment() {
    override val screen = Screen.CARD_ONBOARDING_CONTACT
    override val pagingState: ScreenDescriptor get() = screen

    override val layoutRes = R.layout.fragment_card_onboarding_contact_details

    private val viewModel: CardLoginViewModel by activityViewModels()

    private val emailField by lazyView<EditText>(R.id.etEmail)
    private val phoneField by lazyView<EditText>(R.id.etPhoneNumber)
    private val nextButton by lazyView<View>(R.id.bNext)

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible)
            // The keyboard request runs 100 ms later, so hasActiveView is checked inside the
            // callback in case the view has been destroyed in the meantime.
            runDelayed(100L) { if (hasActiveView) activity?.showSoftKeyboard(emailField) }
        else
            viewModel.saveState()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // The fields are filled before the listeners are attached, so restoring saved values
        // neither clears errors nor writes the same text back to the view model.
        emailField.setText(viewModel.stateFlow.value.email)
        phoneField.setText(viewModel.stateFlow.value.phoneNumber)

        emailField.addOnTextChangedListener {
            text, _, _, _ ->

            emailField.clearError()

            viewModel.setCompanyEmail(text.toString().trim())
        }

        phoneField.addOnTextChangedListener {
            text, _, _, _ ->

            viewModel.setCompanyPhone(text.toString().trim())
        }

        nextButton.setOnClickListener {
            val email = viewModel.stateFlow.value.email

            // An empty email goes straight on, so the field is optional; only a non-empty value
            // that isValidEmail rejects stops here with an error.
            if (email.isNotEmpty() && !email.isValidEmail()) {
                emailField.setErrorFromResource(R.string.please_enter_a_valid_email_address)
                return@setOnClickListener
            }

            // The email is also stored under "user_email" in preferences, but only while
            // isWaitingForReturn is set and the user is not premium.
            if (viewModel.isWaitingForReturn && !isPremium())
                prefs().putValue("user_email", email)

            viewModel.next()
        }
    }
}
