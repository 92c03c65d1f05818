package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for deserializing into an untyped Any value.
 */
class ObjectTypeToken : TypeToken<Any>()
