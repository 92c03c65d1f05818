/*
 * Gson type token used to parse JSON into an untyped Any value.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
