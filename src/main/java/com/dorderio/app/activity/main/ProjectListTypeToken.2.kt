package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * Read type for the stored list of video project ids.
 */
class ProjectListTypeToken : TypeToken<MutableList<String>?>()
