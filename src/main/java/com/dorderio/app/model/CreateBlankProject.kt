/*
 * Builds a new 1920x1080 project named from the untitled string resource, with one blank part,
 * under a name that does not clash with an existing assembled file.
 */
package com.dorderio.app.model

import android.content.Context

import com.dorderio.businesscards.R
import com.dorderio.app.utilities.SupportContact
import com.dorderio.core.base.getStringRes

suspend fun createBlankProject(context: Context): VideoProject {
    val project = VideoProject()

    val originalName = getStringRes(R.string.untitled)
    // Takes whichever value the map yields first; first() throws if the map is empty.
    val extension = SupportContact.outputExtensions.values.first()

    project.url = originalName
    project.assembledFileExtension = extension
    project.setSize(Size(1920, 1080))

    var sameNameCounter = 1
    var file = project.getAssembledVideoFile(context, extension)
    // The suffix is always appended to originalName, so names run untitled, untitled_1,
    // untitled_2.
    while (file.exists()) {
        project.url = "${originalName}_${sameNameCounter++}"
        file = project.getAssembledVideoFile(context, extension)
    }

    project.addPart(VideoPart.Type.BLANK)

    return project
}
