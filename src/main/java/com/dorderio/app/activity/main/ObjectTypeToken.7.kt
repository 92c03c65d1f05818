package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * Subclass that captures Any as its type argument for Gson.
 */
class ObjectTypeToken : TypeToken<Any>()
