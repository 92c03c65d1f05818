/*
 * Gson type token for reading JSON into an untyped Any value.
 */
package com.dorderio.app.widget

import com.google.gson.reflect.TypeToken

internal class ObjectTypeToken : TypeToken<Any>()
