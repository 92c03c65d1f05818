package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

/**
 * Anonymous-free subclass so Gson can read the generic type argument at runtime.
 */
class ObjectTypeToken : TypeToken<Any>()
