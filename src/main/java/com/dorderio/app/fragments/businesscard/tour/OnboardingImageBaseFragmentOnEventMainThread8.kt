/*
 * Applies a company logo carried by a bus event to the image selection.
 */
package com.dorderio.app.fragments.businesscard.tour

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.CompanyLogo
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.showErrorToast

internal suspend fun OnboardingImageBaseFragment.`onEventMainThread`(event: BusEvent) {
        val companyLogo = event.data as CompanyLogo

        // A true flag for an unsubscribed user means preload only, which skips the view update and
        // the error toast.
        val preloadOnly = event.flag == true && !isSubscribed

        if (!preloadOnly) {
            companyLogo.smallLogoUrl?.let {
                imageUrl = it
                setView()
            }
        }

        val file = companyLogo.localLogoForDigitalCard()

        if (!preloadOnly && file == null) {
            showErrorToast()
            imageUrl = null
        }

        // Always runs, and passes null when there is no local logo file.
        onImageSelected(file?.path)
    }
