/*
 * Clears the stored image URL, passes null to onImageSelected and shows the failed-to-load-image
 * toast.
 */
package com.dorderio.app.fragments.businesscard.tour

import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastResFromFragment

internal fun OnboardingImageBaseFragment.onImageLoadFailure() {
                imageUrl = null
                onImageSelected(null)
                showToastResFromFragment(R.string.failed_to_load_image)
            }
