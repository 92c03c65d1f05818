/*
 * Captures the ProjectFolder type as a Gson TypeToken through subclassing.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectFolder
import com.google.gson.reflect.TypeToken

class ProjectFolderTypeToken : TypeToken<ProjectFolder>()
