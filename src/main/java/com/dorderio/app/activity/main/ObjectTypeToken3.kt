/*
 * Gives Gson a TypeToken for Any, for parsing untyped JSON values.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class ObjectTypeToken3 : TypeToken<Any>()
