/*
 * Lets an implementer expose the VideoProject it works on through one read-only property.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoProject

interface VideoProjectProvider {
    val videoProject: VideoProject
}
