/*
 * Sets up the cover-image step of card onboarding on top of OnboardingImageBaseFragment. It
 * supplies the layout, texts, picking flow, resizing logic and a 1056×480 crop and image size.
 * When an image is picked, it is stored in the card login state and uploaded if needsCrop is
 * false.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.network.EditorUploader
import com.dorderio.businesscards.R

@StabilityInferred(parameters = 1)
class CoverImageOnboardingFragment : OnboardingImageBaseFragment() {
    override val screen = Screen.CARD_ONBOARDING_COVER_IMAGE

    override val layoutRes: Int = R.layout.fragment_card_onboarding_cover_image

    override val titleRes: Int get() = R.string.finally_add_a_background_image

    override val nameRes: Int get() = R.string.add_background_image

    override val descriptionRes: Int get() = R.string.set_the_tone_with_a_visual_that_reflects_you_etc

    override val defaultUrl: String? get() = cardLoginViewModel.stateFlow.value.coverImage

    override val pickingFlow = MediaPickingFlow.QR_IMAGE

    override fun onImageSelected(value: String?) {
        // A null value means the image was removed, so the cached image is cleared before null is
        // stored as the cover image.
        if (value == null)
            clearImageCache()

        saveImageUrl()
        cardLoginViewModel.setCoverImage(value)

        // Only a real image is uploaded here, and only when needsCrop is false.
        if ((value != null) && !needsCrop)
            digitalCardViewModel.uploadCardImage(value, screen.name, cardLoginViewModel)
    }

    override val photoResizingLogic: EditorUploader.PhotoResizingLogic
        get() = EditorUploader.PhotoResizingLogic.CardImage

    override val hintRes: Int get() = R.string.cover_image

    /**
     * The crop and image sizes are the same, 1056×480, a 2.2:1 ratio.
     */
    override val cropWidth: Int get() = 1056

    override val cropHeight: Int get() = 480

    override val titleSpacing: Int get() = 22

    override val bottomSpacing: Int get() = 10

    override val imageWidth: Int get() = 1056

    override val imageHeight: Int get() = 480

}
