/*
 * Keeps Map<String, List<String>> at runtime so Gson can deserialize string-list maps.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class StringListMapTypeToken : TypeToken<Map<String, List<String>>>()
