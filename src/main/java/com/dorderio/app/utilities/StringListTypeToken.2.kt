package com.dorderio.app.utilities

/**
 * Gson type token for a list of strings.
 */
class StringListTypeToken : com.google.gson.reflect.TypeToken<List<String>>()
