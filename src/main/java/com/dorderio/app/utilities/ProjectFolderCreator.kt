package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.network.Repository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Creates a folder named after the current date and time for merged PDFs.
 */
suspend inline fun CoroutineScope.createPdfProjectFolder(): ProjectFolder? = Dorderio.sharedVersionedEndpointsRepository.addFolder("PDF ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().time)}")
