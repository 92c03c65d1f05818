package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * Captures the generic type for Gson, which erases it on plain class literals.
 */
class ObjectTypeToken : TypeToken<Any?>()
