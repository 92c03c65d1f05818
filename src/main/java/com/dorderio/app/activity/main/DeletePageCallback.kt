/*
 * Deletes the cached SVG file that belongs to the given project page.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ProjectPage

suspend fun deletePageCallback(page: ProjectPage) {
    page.cachedSvgFile.delete()
}
