/*
 * On the IO dispatcher, reports whether any project lacks an existing local file; empty lists
 * yield false.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun hasMissingFile(projects: List<Project>): Boolean = withContext(Dispatchers.IO) {
    projects.any { !it.hasLocalFile() || !File(it.localFilePath).exists() }
}
