/*
 * Gson type token for deserializing JSON into an untyped Any value.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class LocalObjectTypeToken : TypeToken<Any>()
