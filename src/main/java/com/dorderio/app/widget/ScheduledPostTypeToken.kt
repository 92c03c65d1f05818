package com.dorderio.app.widget

import com.dorderio.app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

/**
 * Subclass keeps ScheduledPost's generic type for Gson to read at runtime.
 */
internal class ScheduledPostTypeToken : TypeToken<ScheduledPost>()
