package com.dorderio.app.utilities

/**
 * Another Gson type token for an untyped value.
 */
class AnyTypeToken : com.google.gson.reflect.TypeToken<Any>()
