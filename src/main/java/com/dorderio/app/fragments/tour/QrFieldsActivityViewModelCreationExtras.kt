/*
 * Supplies creation extras for an activity-scoped view model, taking the given producer when
 * present and otherwise the host activity's default extras.
 */
package com.dorderio.app.fragments.tour

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class QrFieldsActivityViewModelCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val thisActivityViewModels: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke()
        ?: thisActivityViewModels.requireActivity().defaultViewModelCreationExtras
}
