/*
 * Forwards to proceedIfBelowLimitsFor and passes originalProject both as the project and as the
 * original project. As a result, the folder, the layout format and the file path are all read from
 * the project that handleUploadedPdf created.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project

suspend fun PdfImportService.proceedWithUploadedPdf(
    pageCount: Int,
    url: String,
    path: String,
    userPrefs: SharedPreferences,
    currentUserId: String?,
    currentUserToken: String?,
    currentUserHash: String?,
    name: String,
    originalProject: Project,
    retryIntent: Intent
) = proceedIfBelowLimitsFor(
    pageCount,
    url,
    path,
    userPrefs,
    currentUserId,
    currentUserToken,
    currentUserHash,
    name,
    originalProject,
    retryIntent,
    originalProject
)
