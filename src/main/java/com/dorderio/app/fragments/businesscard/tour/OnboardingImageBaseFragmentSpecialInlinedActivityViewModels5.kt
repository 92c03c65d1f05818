/*
 * Falls back to the activity's default creation extras when the producer is null or returns null.
 */
package com.dorderio.app.fragments.businesscard.tour

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

internal fun Fragment.activityCreationExtrasOrDefault(extrasProducer: (() -> CreationExtras?)?): CreationExtras {
    return extrasProducer?.invoke() ?: requireActivity().defaultViewModelCreationExtras
}
