/*
 * A second Gson type token over Any, capturing the same type as ProjectFoldersAnyTypeToken.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class ProjectFoldersObjectTypeToken : TypeToken<Any>()
