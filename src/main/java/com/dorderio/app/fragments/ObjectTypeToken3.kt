/*
 * Gson type token capturing the nullable Any type for deserialization.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class ObjectTypeToken3 : TypeToken<Any?>()
