package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.App
import kotlinx.coroutines.CoroutineScope

/** Coroutine block that has [app] load its cache for this picker. */
fun MediaSourcePicker.getCache(app: App): suspend CoroutineScope.() -> Boolean = { app.loadCache(this@getCache) }

/** Second coroutine block that has [app] load its cache for this picker. */
fun MediaSourcePicker.getCacheAgain(app: App): suspend CoroutineScope.() -> Boolean = { app.loadCache(this@getCacheAgain) }
