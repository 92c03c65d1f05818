package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Subclass keeps the Any type argument for Gson at runtime.
 */
private class ObjectTypeToken : TypeToken<Any>()
