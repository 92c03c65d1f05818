package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

/**
 * Subclass so Gson keeps the generic type argument at runtime, here Any.
 */
internal class ObjectTypeToken : TypeToken<Any>()
