/*
 * Returns the host activity's ViewModelStore, so fragments of one activity share view models.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal fun Fragment.activityViewModelStore(): ViewModelStore {
    return requireActivity().viewModelStore
}
