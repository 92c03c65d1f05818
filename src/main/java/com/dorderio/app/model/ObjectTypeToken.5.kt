package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Anonymous subclass captures the generic type so Gson can deserialize into a plain object.
 */
class ObjectTypeToken : TypeToken<Any>()
