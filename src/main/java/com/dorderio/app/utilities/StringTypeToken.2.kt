package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

/** Gson type token for [String]. */
class StringTypeToken : TypeToken<String>()
