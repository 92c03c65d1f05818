/*
 * Gson type token that captures the nullable Any type.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class ObjectTypeToken4 : TypeToken<Any?>()
