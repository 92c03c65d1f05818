package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * A subclass keeps the generic type available at runtime for Gson to read.
 */
class ObjectTypeToken : TypeToken<Any>()
