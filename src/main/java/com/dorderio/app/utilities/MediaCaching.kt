package com.dorderio.app.utilities

import com.dorderio.app.model.Media

/** The address a media item's files are cached under: its online url, else its local file url. */
val Media.urlForCaching: String?
    get() = url ?: fileUrl
