/*
 * Gson type tokens that keep generic list types available for deserialization at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

internal class ScheduledPostListTypeToken : TypeToken<List<ScheduledPost>>()

class ProjectListTypeToken : TypeToken<MutableList<String>?>()
