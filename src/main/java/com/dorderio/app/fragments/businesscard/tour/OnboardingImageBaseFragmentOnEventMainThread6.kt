/*
 * Acts on a reachability check of the path or URI, but only for the default image.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.core.view.isVisible
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.pingUrl

internal suspend fun OnboardingImageBaseFragment.`onEventMainThread`(pathOrUri: String, data: Media) {
        // pingUrl runs before isDefaultImage, so it is called even for non-default images.
        if (!pingUrl(pathOrUri) && isDefaultImage(pathOrUri, data))
            onImageSelected(data.url)
        else if (isDefaultImage(pathOrUri, data))
            progressBar?.isVisible = false
    }
