/*
 * Provides the activity-scoped ViewModelStore and requires the fragment to be attached.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal fun Fragment.requireActivityViewModelStore(): ViewModelStore {
    return requireActivity().viewModelStore
}
