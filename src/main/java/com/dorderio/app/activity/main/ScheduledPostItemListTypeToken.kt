/*
 * Gson TypeToken subclass capturing List of ScheduledPost.Board for generic deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

class ScheduledPostItemListTypeToken : TypeToken<List<ScheduledPost.Board>>()
