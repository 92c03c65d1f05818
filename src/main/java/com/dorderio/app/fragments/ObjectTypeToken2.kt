/*
 * Gson type token that captures the type Any for deserialization.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class ObjectTypeToken2 : TypeToken<Any>()
