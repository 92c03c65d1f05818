package com.dorderio.app.model

/** The heights the page thumbnails are stored in, smallest first. */
private val THUMBNAIL_HEIGHTS = intArrayOf(344, 877, 1754)

/**
 * The page's thumbnail for a preview of [size] (see previewSize): the smallest stored thumbnail at
 * least as tall, else the largest; the 877 one when no size is known. [project] and [fallback] as in
 * [ProjectPage.getSizedThumbnailUrl]. Null when the page has no thumbnail.
 */
fun ProjectPage.thumbUrl(size: Size?, project: Project? = null, fallback: Boolean = project == null): String? {
    val height = size?.let { s -> THUMBNAIL_HEIGHTS.firstOrNull { it >= s.height } ?: THUMBNAIL_HEIGHTS.last() } ?: 877
    return getSizedThumbnailUrl("/$height/", project, fallback).takeIf { it.isNotEmpty() }
}
