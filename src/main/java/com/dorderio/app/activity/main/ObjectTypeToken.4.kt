package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * A subclass keeps Any as a runtime type argument, so Gson picks its generic type.
 */
internal class ObjectTypeToken : TypeToken<Any>()
