package com.dorderio.app.utilities

import android.view.View
import android.widget.ImageView
import com.dorderio.app.model.Project

/**
 * Shows page [page] of the PDF [project] in this view, rendered at the large size so it stays sharp
 * in the viewer; the view must be an ImageView.
 */
fun View.renderPdf(project: Project, page: Int) =
    context.loadPdfPage(project, page, this as ImageView, renderSize = RenderSize.LARGE)
