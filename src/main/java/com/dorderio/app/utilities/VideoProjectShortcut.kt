package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.updateLauncherShortcut

/** Points the launcher's "editor" shortcut at [project], or removes it when there is none. */
fun Context.updateVideoProjectShortcut(project: VideoProject?) = updateLauncherShortcut(this, project)
