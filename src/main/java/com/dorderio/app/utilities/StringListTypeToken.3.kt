package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

/**
 * A concrete subclass keeps the generic List of String type at runtime for Gson.
 */
class StringListTypeToken : TypeToken<List<String>>()
