/*
 * Gson TypeToken subclass that records List of ScheduledPost.Board as its type argument.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

class WildcardScheduledPostItemListTypeToken : TypeToken<List<ScheduledPost.Board>>()
