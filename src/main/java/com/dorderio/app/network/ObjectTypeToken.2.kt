package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/** TypeToken that gives Gson a plain object type to deserialize into */
class ObjectTypeToken : TypeToken<Any>()
