/*
 * Returns the host activity's default view-model factory and throws if the fragment has no
 * activity.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal fun Fragment.activityViewModelProviderFactory(): ViewModelProvider.Factory {
    return requireActivity().defaultViewModelProviderFactory
}
