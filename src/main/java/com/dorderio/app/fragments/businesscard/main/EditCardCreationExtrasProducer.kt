/*
 * Supplies ViewModel creation extras from the given producer, falling back to the host activity's
 * defaults when it is null.
 */
package com.dorderio.app.fragments.businesscard.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

internal class EditCardCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // requireActivity throws while the fragment is detached.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
