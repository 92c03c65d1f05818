package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps List<String> available at runtime, so Gson can parse a JSON array of strings.
 */
private class StringListTypeToken : TypeToken<List<String>>()
