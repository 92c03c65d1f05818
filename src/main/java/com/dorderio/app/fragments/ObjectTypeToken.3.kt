package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps the type argument so Gson can resolve it.
 */
class ObjectTypeToken : TypeToken<Any?>()
