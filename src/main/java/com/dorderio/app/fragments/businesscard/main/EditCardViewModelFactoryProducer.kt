/*
 * Yields the host activity's default ViewModel factory for building ViewModels from the fragment.
 */
package com.dorderio.app.fragments.businesscard.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class EditCardViewModelFactoryProducer(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Throws while the fragment is not attached to an activity.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
