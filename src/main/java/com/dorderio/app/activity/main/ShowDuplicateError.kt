/*
 * Hides the main progress indicator and shows a support error for a failed duplicate.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.utilities.showSupportError

private fun Projects.showDuplicateError(throwable: Throwable) {
    setMainProgressVisibility(View.GONE)

    activity?.showSupportError("duplicate_video", throwable)
}
