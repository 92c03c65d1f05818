package com.dorderio.app.utilities

import androidx.fragment.app.Fragment

/** Tells the user that what they asked for is not available to them, with a way to contact support. */
fun Fragment.showUnavailableMessage() {
    activity?.showSupportDialog("feature_unavailable")
}
