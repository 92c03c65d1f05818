package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format

/**
 * The download intent of [project]'s [pages] as [format]; the [extension] is the format's own, so
 * the export runs at full quality.
 */
@Suppress("UNUSED_PARAMETER")
fun DownloadProjectService.Companion.createIntent(
    context: Context, project: Project, format: Format, extension: String, transparent: Boolean, pages: IntArray
): Intent = downloadIntent(context, project, format, "100", transparent, pages)

/** The PDF options of a download: a [pdf] (small file) is shrunk, a [pdfPrint] is made for print (CMYK). */
fun DownloadProjectService.Companion.withRenderOptions(intent: Intent, pdf: Boolean, pdfPrint: Boolean): Intent =
    withPdfOptions(intent, shrink = pdf, split = false, cmyk = pdfPrint)
