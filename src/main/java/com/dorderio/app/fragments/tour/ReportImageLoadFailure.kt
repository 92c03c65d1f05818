/*
 * Passes null path and thumbnail to setImage for the key, then shows a failed-to-load toast.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.businesscards.R
import com.dorderio.core.util.toast

internal suspend fun QrFields.reportImageLoadFailure(
    key: String,
) {
    setImage(key, null, null)

    toast(R.string.failed_to_load_image)
}
