package com.dorderio.app.utilities

import com.dorderio.app.AppConfig

/**
 * The API host and the static hosts that serve the same paths without authentication.
 */
object ServerUrls {

    /**
     * Host formats by purpose; "%s" takes the bucket.
     */
    val urlFormats: Map<String, String> get() = StorageRegions.bucketUrlFormats + ("placeholders" to StorageRegions.DEFAULT_FORMAT)

    fun baseUrl(): String = AppConfig.apiUrl

    fun secondaryUrl(): String = AppConfig.staticUrl

    fun tertiaryUrl(): String = AppConfig.s3BucketUrl
}
