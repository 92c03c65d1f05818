package com.dorderio.app.utilities

/**
 * S3 host formats by storage region; "%s" takes the bucket name. Every region AppConfig.uploadRegion
 * can name has an entry.
 */
object StorageRegions {

    const val DEFAULT_FORMAT = "https://s3.amazonaws.com/%s"

    val bucketUrlFormats: Map<String, String> = mapOf(
        "virginia" to DEFAULT_FORMAT,
        "uploads" to DEFAULT_FORMAT,
        "singapore" to "https://s3-ap-southeast-1.amazonaws.com/%s"
    )
}

/**
 * The region part of a bucket host, e.g. "virginia" for "virginia-testing.markly.example".
 */
fun String.toBucketName(): String = substringBefore('.').substringBefore('-')
