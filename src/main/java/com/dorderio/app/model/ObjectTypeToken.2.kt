package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for untyped values.
 */
class ObjectTypeToken : TypeToken<Any>()
