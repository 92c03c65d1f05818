/*
 * Uses the producer's extras when it supplies non-null ones, otherwise the activity's default
 * creation extras.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

internal fun Fragment.activityCreationExtras(extrasProducer: (() -> CreationExtras?)?): CreationExtras {
    return extrasProducer?.invoke() ?: requireActivity().defaultViewModelCreationExtras
}
