/*
 * A lambda that fetches the activity's view-model store on call.
 */
package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

val ComponentActivity.mainActivityViewModelStore: () -> ViewModelStore
    get() = { viewModelStore }
