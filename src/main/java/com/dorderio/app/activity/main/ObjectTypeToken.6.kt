package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * Gives Gson an Any type, so it picks the runtime shape itself.
 */
class ObjectTypeToken : TypeToken<Any>()
