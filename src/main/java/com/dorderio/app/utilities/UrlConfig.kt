package com.dorderio.app.utilities

import com.dorderio.app.AppConfig

/**
 * The API host, the static hosts that mirror it, and the hosts serving template thumbnails.
 */
object UrlConfig {

    fun apiUrl(): String = AppConfig.apiUrl

    fun alternateApiUrl(): String = AppConfig.staticUrl

    fun secondaryApiUrl(): String = AppConfig.s3BucketUrl

    val thumbnailHosts: Map<String, String> get() = SupportContact.imageHosts
}
