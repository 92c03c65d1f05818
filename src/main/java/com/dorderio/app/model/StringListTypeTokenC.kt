/*
 * Gson TypeToken subclass keeping List<String> as its full generic type.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class StringListTypeTokenC : TypeToken<List<String>>()
