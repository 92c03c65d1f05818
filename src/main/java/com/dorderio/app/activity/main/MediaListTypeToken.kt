/*
 * Holds the full List<Media> type, so Gson can rebuild typed lists despite generic type erasure.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.google.gson.reflect.TypeToken

private val mediaListTypeToken = object : TypeToken<List<Media>>() {}
