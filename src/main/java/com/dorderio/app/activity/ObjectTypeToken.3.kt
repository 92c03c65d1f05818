package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

/**
 * Gson type token keeping the generic type Any available at runtime.
 */
class ObjectTypeToken : TypeToken<Any>()
