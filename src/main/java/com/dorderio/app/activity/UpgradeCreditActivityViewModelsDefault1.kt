/*
 * Serves as the factory producer for an activity's view-model delegate, reading the activity's
 * defaultViewModelProviderFactory on each call.
 */
package com.dorderio.app.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

class UpgradeCreditActivityViewModelsDefault1(private val componentActivity: ComponentActivity) :
    Lambda<ViewModelProvider.Factory>(0),
    () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory = componentActivity.defaultViewModelProviderFactory
}
