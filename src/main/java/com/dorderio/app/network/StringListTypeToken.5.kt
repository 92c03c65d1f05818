package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Keeps List<String> available at runtime so Gson can read JSON into it despite type erasure.
 */
class StringListTypeToken : TypeToken<List<String>>()
