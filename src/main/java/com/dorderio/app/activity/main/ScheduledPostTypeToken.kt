/*
 * Gson TypeToken subclass capturing ScheduledPost through its generic supertype argument.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

class ScheduledPostTypeToken : TypeToken<ScheduledPost>()
