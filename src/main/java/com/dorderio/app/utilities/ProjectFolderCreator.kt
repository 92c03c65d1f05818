package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.Screen
import com.dorderio.app.network.Repository
import com.dorderio.app.network.addFolderBlock
import com.dorderio.core.util.normalizedTitle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Creates a folder named after the current date and time for merged PDFs.
 */
suspend inline fun CoroutineScope.createPdfProjectFolder(): ProjectFolder? = Dorderio.repository.addFolderBlock(
    "PDF ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().time)}",
    // At the root, listed under the root folders key of the company
    0L,
    normalizedTitle(Screen.PROJECT_FOLDERS.name) + "_" + companyId()
)
