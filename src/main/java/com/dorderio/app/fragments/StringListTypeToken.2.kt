package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

/**
 * Subclass keeps List<String> visible to Gson despite erasure.
 */
class StringListTypeToken : TypeToken<List<String>>()
