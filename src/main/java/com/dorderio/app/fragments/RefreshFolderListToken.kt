/*
 * A second Gson type token for List<ProjectFolder>, capturing the same type as FolderListToken.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectFolder
import com.google.gson.reflect.TypeToken

class RefreshFolderListToken : TypeToken<List<ProjectFolder>>()
