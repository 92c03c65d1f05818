/*
 * Resolves the activity's PDF folder off the main thread, or null without an activity.
 */
package com.dorderio.app.fragments

import com.dorderio.app.utilities.getPdfFolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConvertFiles.findPdfFolder(): File? = withContext(Dispatchers.IO) { activity?.getPdfFolder() }
