/*
 * Exposes a lambda that reads the activity's default view-model factory when invoked.
 */
package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

val ComponentActivity.mainActivityViewModelFactory: () -> ViewModelProvider.Factory
    get() = { defaultViewModelProviderFactory }
