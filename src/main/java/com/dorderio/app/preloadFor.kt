/*
 * Suspending extension that triggers the formats repository's preload and returns nothing.
 */
package com.dorderio.app

import com.dorderio.app.model.FormatsRepository

suspend fun FormatsRepository.preloadFor() {
    preload()
}
