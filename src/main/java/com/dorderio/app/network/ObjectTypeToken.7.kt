package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for reading untyped JSON as Any.
 */
class ObjectTypeToken : TypeToken<Any>()
