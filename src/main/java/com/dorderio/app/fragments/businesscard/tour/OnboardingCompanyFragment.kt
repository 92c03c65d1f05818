/*
 * Collects company name, job and website during card onboarding. Each edit is trimmed and written
 * into the shared CardLoginViewModel, and the fields are refilled from its state when the view is
 * created. On Next, the website is checked and a slug is derived from the website or the company
 * name. When the conditions allow, a logo search runs and either picks a logo or opens a chooser,
 * and then the flow advances. State is saved whenever the screen becomes hidden.
 */
package com.dorderio.app.fragments.businesscard.tour

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import androidx.fragment.app.activityViewModels
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.canDetectLogo
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ViewBinder
import com.dorderio.core.util.clearError
import com.dorderio.core.util.isShowing
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.putArgument
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.withContext

class OnboardingCompanyFragment : ScreenFragment() {
    private val etCompanyName by ViewBinder<EditText>(this, R.id.etCompanyName)

    val etJob by ViewBinder<EditText>(this, R.id.etJob)

    val etWebsite by ViewBinder<EditText>(this, R.id.etWebsiteUrl)

    private val bNext by ViewBinder<View>(this, R.id.bNext)

    override val layoutRes: Int
        get() = R.layout.fragment_card_onboarding_company_details

    override val screen = Screen.CARD_ONBOARDING_NAME

    private val cardLoginViewModel by activityViewModels<CardLoginViewModel>()
    private val digitalCardViewModel by activityViewModels<DigitalCardViewModel>()

    /**
     * These remember the slug whose search returned logos, so pressing Next again with unchanged
     * input does not repeat the search.
     */
    private var matchedWebsite: String? = null
    private var matchedCompanyName: String? = null

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        etCompanyName.onTextChanged { s, _, _, _ ->
            cardLoginViewModel.setCompanyName(s.toString().trim())
        }
        etJob.onTextChanged { s, _, _, _ ->
            cardLoginViewModel.setOccupation(s.toString().trim())
        }

        // Editing the website clears any earlier URL error shown by the Next check.
        etWebsite.onTextChanged { s, _, _, _ ->
            etWebsite.clearError()
            cardLoginViewModel.setCompanyWebsite(s.toString().trim())
        }


        etCompanyName.setText(cardLoginViewModel.stateFlow.value.company)
        etJob.setText(cardLoginViewModel.stateFlow.value.job)
        etWebsite.setText(cardLoginViewModel.stateFlow.value.companyWebsite)

        bNext.setOnClickListener {
            var website = cardLoginViewModel.stateFlow.value.companyWebsite
            // An empty website is accepted. A non-empty one that fails WEB_URL shows an error and
            // returns before next(), so the user stays on this step.
            if (website.isNotEmpty()) {
                if (!Patterns.WEB_URL.matcher(website).matches()) {
                    etWebsite.setErrorFromResource(R.string.please_enter_a_valid_url)
                    return@setOnClickListener
                }
            }

            val websiteSlug = digitalCardViewModel.cleanUrl(website)
            val companySlug = digitalCardViewModel.cleanUrl(cardLoginViewModel.stateFlow.value.company)
            // The website slug is preferred and the company slug is the fallback, and each must be
            // longer than 1 character. For example, a 1-character website slug with company slug
            // "acme" gives "acme". If neither qualifies, the result is empty.
            val slugToUse = if (websiteSlug.length > 1) websiteSlug else if (companySlug.length > 1) companySlug else ""

            if (slugToUse.isNotEmpty()) {
                // If detection is available, no logo is set and the user is signed in, but the
                // slug equals the remembered one, nothing here runs and the slug is not stored.
                if (canDetectLogo() && cardLoginViewModel.stateFlow.value.logo == null && isSignedIn()) {
                    // The chosen slug is compared only against the remembered value for its own
                    // source, website or company.
                    if ((if (slugToUse == websiteSlug) websiteSlug != matchedWebsite else companySlug != matchedCompanyName))
                        digitalCardViewModel.searchLogo(activity?.applicationContext ?: return@setOnClickListener, slugToUse) { logos, total ->
                            if ((total ?: 0) < 1)
                                return@searchLogo

                            // Switches to the main dispatcher before updating the view model from
                            // the search callback.
                            withContext(mainDispatcher) {
                                digitalCardViewModel.slug = slugToUse

                                digitalCardViewModel.updateLogos(logos)
                            }

                            // Remember which query produced these logos so the same search is not repeated
                            matchedWebsite = websiteSlug.takeIf { slugToUse == it }
                            // The company slug is remembered only when it was the one searched and
                            // differs from the website slug.
                            matchedCompanyName = companySlug.takeIf { slugToUse == it && it != websiteSlug }

                            // A website match or exactly one result selects the first logo through
                            // an event. Otherwise a dialog lets the user choose.
                            if (matchedWebsite != null || total == 1) {
                                Event(
                                    "cmdCompanyLogoSelected",
                                    Screen.CARD_ONBOARDING_LOGO.name,
                                    obj = logos.firstOrNull(),
                                    flag = true
                                ).post()
                            } else {
                                toolbarActivity?.showDialog(DialogScreen.SEARCH_LOGO.create().apply {
                                    putArgument(Screen.CARD_ONBOARDING_LOGO.name)
                                })
                            }
                        }
                } else {
                    digitalCardViewModel.slug = slugToUse
                }
            }

            // Runs in the same click whenever the URL check passes, whether or not a search was
            // started.
            cardLoginViewModel.next()
        }
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible) {
            // Checks isShowing again after the 100 ms delay because the fragment may have been
            // hidden in the meantime.
            runDelayed(100L) {
                if (isShowing)
                    activity?.showKeyboard(etCompanyName)
            }
        } else {
            cardLoginViewModel.saveState()
        }
    }
}
