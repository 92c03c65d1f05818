package com.dorderio.app.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

/**
 * Returns the activity's ViewModelStore on each call, so view models obtained through it live in
 * that activity's store.
 */
class UpgradeCreditActivityViewModelsDefault2(private val componentActivity: ComponentActivity) :
    Lambda<ViewModelStore>(0),
    () -> ViewModelStore {

    override fun invoke(): ViewModelStore = componentActivity.viewModelStore
}
