package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import java.net.URLEncoder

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

/**
 * This text encoded for use in a URL (UTF-8, spaces as "+"), so it can be logged or sent as one
 * query value whatever characters it holds.
 */
fun String.safeEncodeForUrl(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
