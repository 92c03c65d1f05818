/*
 * Gson TypeToken subclass that captures the Project type at runtime.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
