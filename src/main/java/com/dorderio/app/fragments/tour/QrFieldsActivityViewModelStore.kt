/*
 * Supplies the host activity's view model store, so view models obtained through it live as long
 * as the activity.
 */
package com.dorderio.app.fragments.tour

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class QrFieldsActivityViewModelStore(
    private val thisActivityViewModels: Fragment
) : () -> ViewModelStore {
    override operator fun invoke() = thisActivityViewModels.requireActivity().viewModelStore
}
