/*
 * Gson type token used to write the project id list back to JSON.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class ProjectListWriteTypeToken : TypeToken<MutableList<String>?>()
