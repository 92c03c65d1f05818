package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Anonymous subclass captures the nullable Any type so Gson can read it at runtime despite
 * erasure.
 */
class ObjectTypeToken : TypeToken<Any?>()
