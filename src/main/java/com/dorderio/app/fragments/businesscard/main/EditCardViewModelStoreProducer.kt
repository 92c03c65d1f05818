/*
 * Hands out the host activity's ViewModel store, so ViewModels kept there are shared at activity
 * scope.
 */
package com.dorderio.app.fragments.businesscard.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class EditCardViewModelStoreProducer(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
