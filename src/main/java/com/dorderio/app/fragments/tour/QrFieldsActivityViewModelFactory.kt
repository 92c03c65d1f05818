/*
 * Supplies the host activity's default view model factory, read anew on each call and throwing if
 * the fragment is detached.
 */
package com.dorderio.app.fragments.tour

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class QrFieldsActivityViewModelFactory(
    private val thisActivityViewModels: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke() = thisActivityViewModels.requireActivity().defaultViewModelProviderFactory
}
