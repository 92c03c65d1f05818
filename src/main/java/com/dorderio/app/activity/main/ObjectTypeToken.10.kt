package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * Type token for an untyped Any result.
 */
class ObjectTypeToken : TypeToken<Any>()
