package com.dorderio.app

import com.google.gson.reflect.TypeToken

/** Captures [Any] as a Gson type. */
class AnyTypeToken : TypeToken<Any>()
