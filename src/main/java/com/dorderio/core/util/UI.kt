package com.dorderio.core.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/** The UI thread dispatcher, for `withContext(UI) { … }`. */
val UI: MainCoroutineDispatcher
    get() = Dispatchers.Main
