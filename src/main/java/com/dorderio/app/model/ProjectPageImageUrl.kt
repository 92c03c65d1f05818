package com.dorderio.app.model

/**
 * The page's image at [size] (a size segment such as "/1754/"). [recordedUrl] gives the URL as the
 * page recorded it; otherwise a template page's URL is moved to the editor's templates path of
 * [project], as [ProjectPage.getSizedThumbnailUrl] does.
 */
fun ProjectPage.imageUrl(size: String, project: Project? = null, recordedUrl: Boolean = false): String =
    getSizedThumbnailUrl(size, project, fallback = recordedUrl || project == null)
