/*
 * Onboarding page for adding a profile picture, built on OnboardingImageBaseFragment like the logo
 * page. It also re-sends the stored logo through uploadLogo whenever it becomes visible. A picked
 * picture is saved to the shared CardLoginViewModel and uploaded through uploadPhoto.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.network.EditorUploader
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor

@StabilityInferred(parameters = 1)
class OnboardingPhotoFragment : OnboardingImageBaseFragment() {
    override val screen = Screen.CARD_ONBOARDING_PHOTO
    override val pagingState: ScreenDescriptor get() = screen

    override val pickingFlow = MediaPickingFlow.QR_IMAGE
    override val photoResizingLogic: EditorUploader.PhotoResizingLogic
        get() = EditorUploader.PhotoResizingLogic.CardAvatar

    override val hintRes = R.string.profile_picture
    override val descriptionRes = R.string.a_photo_makes_your_card_more_personal_and_memorable
    override val titleRes: Int
        get() {
            // When isWaitingForReturn is set, a different title is shown that presents this as the
            // final step.
            return if (cardLoginViewModel.isWaitingForReturn)
                R.string.finally_add_a_profile_picture
            else
                R.string.add_profile_picture
        }
    override val nameRes = R.string.add_profile_picture

    override val defaultUrl get() = cardLoginViewModel.stateFlow.value.profilePicture

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)

        if (visible)
            // Each time the page becomes visible, the logo currently held in the view model is
            // passed to uploadLogo again, tagged with this screen's name.
            digitalCardViewModel.uploadLogo(cardLoginViewModel.stateFlow.value.logo, true, screen.name, cardLoginViewModel)
    }

    override fun onImageSelected(url: String?) {
        if (url == null)
            clearImageCache()

        saveImageUrl()
        cardLoginViewModel.setProfilePicture(url)

        // This follows the same steps as on the logo page, except that the url is saved as the
        // profile picture and uploaded through uploadPhoto, only when it is non-null and needsCrop
        // is false.
        if (url != null && !needsCrop)
            digitalCardViewModel.uploadPhoto(url, screen.name, cardLoginViewModel)
    }
}
