package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Keeps the List<String> element type available at runtime for Gson.
 */
class StringListTypeToken : TypeToken<List<String>>()
