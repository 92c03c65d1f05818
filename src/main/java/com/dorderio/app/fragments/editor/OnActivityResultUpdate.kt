package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart

// Refreshes the returned part against the current project
fun VideoParts.onActivityResultUpdate(item: VideoPart): suspend () -> Unit = {
    item.update(project)
}
