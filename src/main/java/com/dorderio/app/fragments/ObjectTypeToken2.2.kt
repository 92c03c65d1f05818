package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

/**
 * Another subclass capturing Any so Gson can read the generic type at runtime.
 */
internal class ObjectTypeToken2 : TypeToken<Any>()
