package com.dorderio.app.model

import android.content.Context

suspend fun createUniqueProject(context: Context, name: String, extension: String?): VideoProject {
    val project = VideoProject()
    project.url = name
    project.assembledFileExtension = extension
    // Append a counter until no assembled file with the same name exists
    var sameNameCounter = 1
    // The name clashes only if an assembled file already exists; this check is not atomic.
    var file = project.getAssembledVideoFile(context, extension)
    while (file.exists()) {
        // Counter starts at 1, so a clash on "clip" tries "clip_1", then "clip_2".
        project.url = "${name}_${sameNameCounter++}"
        file = project.getAssembledVideoFile(context, extension)
    }
    return project
}
