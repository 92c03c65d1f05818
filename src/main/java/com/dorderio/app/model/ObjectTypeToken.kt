package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for Any, capturing the same type as AnyValueTypeToken.
 */
class ObjectTypeToken : TypeToken<Any>()
