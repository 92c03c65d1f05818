/*
 * Onboarding page for picking a company logo. The picking, display and upload mechanics come from
 * OnboardingImageBaseFragment. This class supplies the logo picking flow, the resizing logic, the
 * texts, and the stored logo as the default image.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.network.EditorUploader
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor

@StabilityInferred(parameters = 1)
class OnboardingLogoFragment : OnboardingImageBaseFragment() {
    override val screen = Screen.CARD_ONBOARDING_LOGO
    override val pagingState: ScreenDescriptor get() = screen

    override val pickingFlow = MediaPickingFlow.QR_LOGO
    override val photoResizingLogic: EditorUploader.PhotoResizingLogic
        get() = EditorUploader.PhotoResizingLogic.CardLogo

    override val hintRes = R.string.logo
    override val descriptionRes = R.string.it_helps_your_card_stand_out_and_feel_more_professional
    override val titleRes: Int
        get() = R.string.lets_add_your_logo
    override val nameRes = R.string.add_company_logo

    override val defaultUrl get() = cardLoginViewModel.stateFlow.value.logo

    /**
     * A null url first clears the image cache, and the url is then saved as the logo in either
     * case. An upload starts only for a non-null url when needsCrop is false, keyed by this
     * screen's name.
     */
    override fun onImageSelected(url: String?) {
        if (url == null)
            clearImageCache()

        saveImageUrl()

        cardLoginViewModel.setLogo(url)
        if (url != null && !needsCrop)
            digitalCardViewModel.uploadLogo(url, imageKey = screen.name, creationViewModel = cardLoginViewModel)
    }
}
