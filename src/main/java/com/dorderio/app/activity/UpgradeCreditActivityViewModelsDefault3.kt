/*
 * Produces creation extras for a view-model lookup, preferring a producer given by the caller over
 * the activity's defaults.
 */
package com.dorderio.app.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

class UpgradeCreditActivityViewModelsDefault3(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val componentActivity: ComponentActivity
) : Lambda<CreationExtras>(0),
    () -> CreationExtras {

    override fun invoke(): CreationExtras {
        // The activity's defaults are used when no producer was given or when the producer returns
        // null.
        return extrasProducer?.invoke() ?: componentActivity.defaultViewModelCreationExtras
    }
}
