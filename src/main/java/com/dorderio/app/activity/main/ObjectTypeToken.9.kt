package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * Subclass keeps the Any type argument at runtime so Gson can read it.
 */
class ObjectTypeToken : TypeToken<Any>()
