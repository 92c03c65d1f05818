package com.dorderio.app.utilities

import com.dorderio.app.model.Media

/** A name part that tells media apart in file names: the media id, else a hash of its url or file. */
fun Media.mediaKey(): String = mediaId ?: Integer.toHexString((url ?: fileUrl).hashCode())
