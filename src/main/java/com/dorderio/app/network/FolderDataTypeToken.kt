/*
 * Gson TypeToken that captures ProjectFolder for the folder creation reply.
 */
package com.dorderio.app.network

import com.dorderio.app.model.ProjectFolder
import com.google.gson.reflect.TypeToken

class FolderDataTypeToken : TypeToken<ProjectFolder>()
