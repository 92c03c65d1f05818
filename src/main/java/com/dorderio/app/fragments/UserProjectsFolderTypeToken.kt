/*
 * Gson type token capturing ProjectFolder for typed deserialization of folder responses.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectFolder
import com.google.gson.reflect.TypeToken

class UserProjectsFolderTypeToken : TypeToken<ProjectFolder>()
