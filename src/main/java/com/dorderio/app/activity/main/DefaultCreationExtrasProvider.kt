package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** Supplies the given [CreationExtras], falling back to the activity's default ones. */
internal class DefaultCreationExtrasProvider(private val extrasProducer: (() -> CreationExtras)?, private val thisViewModels: ComponentActivity) :
        () -> CreationExtras {
    /**
     * A given producer always wins; the activity's default extras are used only when the producer
     * is null.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: thisViewModels.defaultViewModelCreationExtras
}
