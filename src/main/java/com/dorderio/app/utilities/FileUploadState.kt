package com.dorderio.app.utilities

/**
 * How an upload ended, as reported to the upload callbacks.
 */
enum class FileUpload {
    COMPLETED,
    FAILED,
    CANCELED
}
