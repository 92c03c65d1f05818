/*
 * Gives the size in bytes of the file a project's path points to.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import java.io.File

internal fun confirmationFileSize(project: Project): Long = File(project.filePath).length()
