package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Gson needs a concrete subclass to keep the generic type at runtime; this one captures Any.
 */
class ObjectTypeToken : TypeToken<Any>()
