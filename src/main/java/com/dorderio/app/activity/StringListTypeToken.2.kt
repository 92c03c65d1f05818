package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps List<String> available to Gson despite generic erasure.
 */
class StringListTypeToken : TypeToken<List<String>>()
