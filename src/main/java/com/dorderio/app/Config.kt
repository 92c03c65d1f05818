package com.dorderio.app

/**
 * The app's configuration under the shorter name part of the code uses for [AppConfig].
 */
typealias Config = AppConfig
