/*
 * A Gson type token for Any that captures the type by subclassing.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class ObjectTypeToken2 : TypeToken<Any>()
