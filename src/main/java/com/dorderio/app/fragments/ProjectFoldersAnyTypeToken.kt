/*
 * Gson type token for the plain Any type, captured by subclassing TypeToken.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class ProjectFoldersAnyTypeToken : TypeToken<Any>()
