package com.dorderio.app.utilities

import com.dorderio.app.model.Media

/** A name part that tells media apart in file names: a hash of the media id (a device photo's is its path), else of its url or file. */
fun Media.mediaKey(): String = Integer.toHexString((mediaId ?: url ?: fileUrl).hashCode())
