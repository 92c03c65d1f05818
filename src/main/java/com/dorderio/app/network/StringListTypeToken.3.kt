package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Gives Gson a mutable string list type, not a read-only List.
 */
private class StringListTypeToken : TypeToken<MutableList<String>>()
