package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * A type token for Gson that parses into an untyped object.
 */
class ObjectTypeToken : TypeToken<Any>()
