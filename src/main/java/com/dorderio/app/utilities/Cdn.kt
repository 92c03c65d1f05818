package com.dorderio.app.utilities

import com.dorderio.app.AppConfig

/**
 * Hosts that serve the app's static images, by name; an image that fails to load from one of
 * them is retried from its fallback address.
 */
object Cdn {

    val hosts: Map<String, String> = mapOf(
        "static" to AppConfig.JSON_STATIC_ASSETS_URL,
        "s3" to AppConfig.S3_ASSETS_URL
    )
}
