package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps the Any type argument available to Gson at runtime, so the body is parsed
 * without a concrete type.
 */
private class ObjectTypeToken : TypeToken<Any>()
