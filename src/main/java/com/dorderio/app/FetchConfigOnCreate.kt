/*
 * Runs the config repository's withConfig call and ignores what it returns.
 */
package com.dorderio.app

internal suspend fun fetchConfigOnCreate() {
    val config = Dorderio.configRepository()

    config.withConfig()
}
