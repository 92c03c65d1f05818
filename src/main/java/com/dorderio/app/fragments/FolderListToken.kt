/*
 * A Gson type token that captures List<ProjectFolder> so its element type survives erasure.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectFolder
import com.google.gson.reflect.TypeToken

class FolderListToken : TypeToken<List<ProjectFolder>>()
