package com.dorderio.app.model

/** Where a file to open or convert is picked from. */
enum class FileSource {
    DEVICE,
    MY_PDFS
}
