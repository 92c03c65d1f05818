/*
 * Exposes the activity's view-model store through a function type, reading the property anew on
 * every call.
 */
package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** Supplies the activity's [ViewModelStore]. */
internal class DefaultViewModelStoreProvider(private val thisViewModels: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke() = thisViewModels.viewModelStore
}
