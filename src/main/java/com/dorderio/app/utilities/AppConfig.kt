package com.dorderio.app.utilities

/**
 * The app settings under the name the utilities use; they all live in com.dorderio.app.AppConfig.
 */
typealias AppConfig = com.dorderio.app.AppConfig
