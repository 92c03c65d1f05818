/*
 * Makes a project with a unique sanitized name taken from the path or given name, then adds the
 * media at the path to it. The result comes only through the callback.
 */
package com.dorderio.app.model

import android.content.Context

import com.dorderio.app.utilities.SupportContact
import com.dorderio.core.util.sanitizeFileName
import com.dorderio.core.util.toLowerCaseLocaleIndependent

import java.io.File

suspend fun createProjectFromUri(
    uri: String,
    context: Context,
    name: String? = null,
    fromGif: Boolean = false,
    fromImage: Boolean = false,
    onHeavyProcessing: (e: okhttp3.Call) -> Unit,
    callback: (project: VideoProject?, error: Throwable?) -> Unit
) {
    val file = File(uri)
    val project = createUniqueProject(
        context,
        sanitizeFileName(name ?: file.nameWithoutExtension),
        SupportContact.outputExtensions[if (fromGif) "gif" else file.extension.toLowerCaseLocaleIndependent()]
    )

    project.addVideoOrImage(
        context,
        uri,
        fromImage,
        fromGif,
        onHeavyProcessing = onHeavyProcessing
    ) { p, e ->
        callback(if (p == null) null else project, e)
    }
}
