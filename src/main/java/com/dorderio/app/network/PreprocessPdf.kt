/*
 * Passes the local PDF and the project's file name to the service's preparePdf, using the given
 * preferences as device storage.
 */
package com.dorderio.app.network

import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.preparePdf
import java.io.File

suspend fun preprocessPdf(service: PdfMergeService, pdf: File, project: Project, deviceStorageSp: SharedPreferences) =
    service.preparePdf(pdf, project.fileName, deviceStorageSp = deviceStorageSp)
