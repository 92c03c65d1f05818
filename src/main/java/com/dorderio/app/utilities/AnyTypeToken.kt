/*
 * Gson type token whose captured type is Any, for untyped deserialization.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken lets Gson read the captured Any type.
 */
class AnyTypeToken : TypeToken<Any>()
