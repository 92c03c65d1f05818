/*
 * A zero-argument function that returns the activity's ViewModelStore, reading it from the
 * activity on each call.
 */
package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

class ViewModelStoreProvider2(val activity: ComponentActivity) :
    Lambda<ViewModelStore>(0), () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
