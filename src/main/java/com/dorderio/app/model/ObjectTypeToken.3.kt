package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken captures Any as the type argument Gson reads.
 */
class ObjectTypeToken : TypeToken<Any>()
