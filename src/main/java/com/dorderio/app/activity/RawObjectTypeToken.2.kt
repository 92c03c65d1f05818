package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

/**
 * Subclassing records Any as the type argument Gson resolves at runtime.
 */
class RawObjectTypeToken : TypeToken<Any>()
