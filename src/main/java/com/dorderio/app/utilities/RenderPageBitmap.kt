package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import kotlin.math.roundToInt

/**
 * Renders [page] at the width of [size], keeping the page's aspect ratio.
 */
suspend inline fun PdfDocument.renderPageBitmap(project: Project, page: Int, size: RenderSize) =
    renderPage(page, size.width, project.pages[page].height.roundToInt() * size.width / project.pages[page].width.roundToInt(), backgroundColor = -1)
