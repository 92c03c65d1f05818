package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Gives Gson a TypeToken for Any, where no more specific target type is used.
 */
class ObjectTypeToken : TypeToken<Any>()
