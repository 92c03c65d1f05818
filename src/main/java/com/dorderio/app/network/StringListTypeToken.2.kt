package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Gson needs this subclass to deserialize into List<String> rather than a raw list of objects.
 */
class StringListTypeToken : TypeToken<List<String>>()
