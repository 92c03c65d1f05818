/*
 * Subclassing TypeToken keeps the List<String> type at runtime so Gson can use it.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
