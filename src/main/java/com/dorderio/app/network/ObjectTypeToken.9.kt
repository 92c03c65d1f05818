package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for an untyped value.
 */
class ObjectTypeToken : TypeToken<Any>()
