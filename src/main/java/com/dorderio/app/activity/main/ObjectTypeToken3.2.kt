package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * Same Any target as ObjectTypeToken, kept as its own subclass.
 */
class ObjectTypeToken3 : TypeToken<Any>()
