package com.dorderio.app.model

/** A copy of this part put into [project] right after the part at [index]; the copy is returned. */
fun VideoPart.duplicate(project: VideoProject, index: Int): VideoPart {
    val segments = project.getPlayableParts()
    val copy = clone()

    project.parts.add(index + 1, copy)
    project.saveToPreferences()
    project.updateSegments(segments, project.getPlayableParts())
    return copy
}
