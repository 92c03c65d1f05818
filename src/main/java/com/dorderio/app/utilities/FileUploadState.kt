package com.dorderio.app.utilities

import okhttp3.OkHttpClient

/**
 * How an upload ended, as reported to the upload callbacks.
 */
enum class FileUpload {
    COMPLETED,
    FAILED,
    CANCELED;

    companion object {
        /** The HTTP client the uploads go through, shared by all of them. */
        val client: OkHttpClient by lazy { OkHttpClient() }

        fun client(): OkHttpClient = client
    }
}
